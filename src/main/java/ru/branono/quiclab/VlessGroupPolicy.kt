package ru.branono.quiclab

/**
 * Member rotation of a VLESS group: a failed member waits retryMs before it is tried again, and
 * the next member is the first after the current one that is not waiting.
 */
class VlessGroupPolicy(private val size: Int, private val retryMs: Long = 30_000L) {
    private var current = 0
    private val due = LongArray(size) { -1L }

    init { require(size in 1..4096) }

    fun select(index: Int) { require(index in 0 until size); current = index; due[index] = -1L }
    fun healthy() { due[current] = -1L }
    fun deferRetry(index: Int, now: Long) { due[index] = now + retryMs }

    fun failed(now: Long): Int? {
        deferRetry(current, now)
        return (1 until size).map { (current + it) % size }.firstOrNull { due[it] < 0 }
    }

    /** A member whose retry is due; it stops waiting once handed out. */
    fun retry(now: Long): Int? = (0 until size).firstOrNull { due[it] in 0..now }?.also { due[it] = -1L }
}
