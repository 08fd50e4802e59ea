/*
 * Measures a round-trip time for an active path and then a candidate path on a worker thread, one
 * run at a time, and hands both values to the result callback through post. A generation counter
 * under one lock gives each run a token. Cancel or close bumps the counter, so a stale run stops
 * at its next check and its result is dropped. The measurement in flight is kept so cancel can
 * interrupt it, and each one is closed when its step ends.
 */
package ru.branono.quiclab

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

class NormalGroupProber(
    private val worker: ExecutorService = Executors.newSingleThreadExecutor(),
    private val post: (() -> Unit) -> Unit,
) : AutoCloseable {
    private val lock = Any()
    private var busy = false
    private var closed = false
    private var generation = 0L
    private var measuring: GroupPathMeasurement? = null

    fun start(
        allowed: () -> Boolean,
        active: ((() -> Boolean) -> GroupPathMeasurement),
        candidate: ((() -> Boolean) -> GroupPathMeasurement),
        result: (Double?, Double?) -> Unit,
    ): Boolean {
        val token = synchronized(lock) {
            // Returns false without scheduling if the prober is closed, a run is still busy, or
            // allowed says no.
            if (closed || busy || !allowed()) return false
            busy = true
            ++generation
        }
        try {
            worker.execute {
                try {
                    val activeRtt = measure(token, allowed) { check -> active(check) }
                    if (!accepts(token) || !allowed()) return@execute
                    val candidateRtt = measure(token, allowed) { check -> candidate(check) }
                    if (!accepts(token) || !allowed()) return@execute
                    // The check is repeated inside the posted block, because a cancel can land
                    // between posting and delivery.
                    post {
                        if (accepts(token) && allowed()) result(activeRtt, candidateRtt)
                    }
                } finally {
                    // busy is cleared however the task ends: finished, stopped early or thrown.
                    synchronized(lock) { busy = false }
                }
            }
            return true
        } catch (_: RejectedExecutionException) {
            // If the executor refuses the task, for example after shutdown, busy is reset so later
            // starts still work.
            synchronized(lock) { busy = false }
            return false
        }
    }

    private fun accepts(token: Long): Boolean =
        synchronized(lock) { !closed && token == generation }

    private fun measure(
        token: Long,
        allowed: () -> Boolean,
        acquire: ((() -> Boolean) -> GroupPathMeasurement),
    ): Double? {
        if (!accepts(token) || !allowed()) return null
        var measurement: GroupPathMeasurement? = null
        return try {
            // acquire gets this check so it can stop early once the run is cancelled.
            val check = { accepts(token) && allowed() }
            measurement = acquire(check)
            val current = measurement
            // Checking again under the lock means a cancel either sees this measurement or has
            // already made the token fail.
            synchronized(lock) {
                if (!accepts(token) || !allowed()) return null
                measuring = current
            }
            // Only finite, positive values count as a measurement.
            current.measure().takeIf { it.isFinite() && it > 0.0 }
        } catch (_: Exception) {
            // Exceptions from acquire or measure count as no measurement.
            null
        } finally {
            synchronized(lock) {
                // The identity check clears the slot only if it still holds this run's
                // measurement.
                if (measuring === measurement) measuring = null
            }
            try {
                measurement?.close()
            } catch (_: Exception) {
            }
        }
    }

    fun cancel() {
        val current = synchronized(lock) {
            // The bump makes the current token fail even when nothing is being measured yet.
            ++generation
            measuring
        }
        try {
            current?.cancel()
        } catch (_: Exception) {
        }
    }

    /**
     * If close has not shut the worker down, this waits the full three seconds and returns false.
     */
    fun awaitStopped(): Boolean =
        worker.awaitTermination(3, TimeUnit.SECONDS)

    fun isBusy(): Boolean = synchronized(lock) { busy }

    override fun close() {
        // closed is set before cancel so that accepts already fails for the running token.
        synchronized(lock) { closed = true }
        cancel()
        worker.shutdown()
    }
}
