package ru.branono.quiclab

/**
 * A cancellable path measurement that must be closed after use.
 */
interface GroupPathMeasurement : AutoCloseable {
    fun measure(): Double
    /**
     * Cancelling does not replace close(); the instance must still be closed.
     */
    fun cancel()
}
