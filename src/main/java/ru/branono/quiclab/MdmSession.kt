package ru.branono.quiclab

interface MdmSession {
    val isActive: Boolean
    fun sync()
    fun pause()
    fun close()
}
