package ru.branono.quiclab

object ApplicationUpdates {
    data class Offer(val latest: String, val summary: String, val filename: String, val code: Int, val url: String)
}
