/*
 * Keeps at most one attached bridge value and ties its lifetime to a generation counter: replace,
 * stop and close each bump it, and healthy and failed drop reports whose token is stale. replace
 * retires the old value, acquires the new one outside the lock, then rechecks the token before
 * attaching. check turns connectivity and health age into a policy retry or failure result.
 */
package ru.branono.quiclab

/**
 * Ownership and health transitions of the active bridge for a mixed group.
 *
 * An acquired value is disposed by this session unless it is successfully
 * attached; replaced and stopped values are detached and then disposed.
 */
class MixedGroupSession<T : Any>(
    val policy: VlessGroupPolicy,
    private val attach: (T) -> Unit,
    private val detach: (T) -> Unit,
    private val dispose: (T) -> Unit,
) : AutoCloseable {
    private var active: T? = null
    private var lastHealthAt = 0L
    private var nextFailureAt = 0L
    private val lock = Any()

    @Volatile
    var generation = 0L
        private set

    @Volatile
    private var closed = false

    fun accepts(token: Long): Boolean = !closed && token == generation

    /**
     * Any exception from acquire or attach disposes the candidate and, if this generation is still
     * current, defers a retry for index and bumps the generation so late callbacks are rejected.
     */
    fun replace(index: Int, now: Long, acquire: (Long) -> T): Boolean {
        val token: Long
        val previous: T?
        synchronized(lock) {
            if (closed) return false
            generation++
            token = generation
            previous = active
            active = null
        }
        retire(previous)
        // Acquisition runs outside the lock, so stop/close may invalidate
        // this generation meanwhile; the token is checked again afterwards.
        var candidate: T? = null
        return try {
            val acquired = acquire(token)
            candidate = acquired
            synchronized(lock) {
                // A stop, close or newer replace during acquisition made the token stale, and the
                // value was never attached, so it is only disposed.
                if (!accepts(token)) {
                    dispose(acquired)
                    return false
                }
                try {
                    attach(acquired)
                } catch (e: Exception) {
                    try {
                        detach(acquired)
                    } catch (ignored: Exception) {
                    }
                    throw e
                }
                active = acquired
                policy.select(index)
                lastHealthAt = now
                nextFailureAt = now
                true
            }
        } catch (e: Exception) {
            candidate?.let(dispose)
            synchronized(lock) {
                if (accepts(token)) {
                    policy.deferRetry(index, now)
                    generation++
                }
            }
            false
        }
    }

    fun healthy(token: Long, now: Long) {
        if (!accepts(token) || active == null) return
        lastHealthAt = now
        nextFailureAt = now
        policy.healthy()
    }

    fun failed(token: Long, now: Long): Int? {
        // Throttles failures: one counted at now=10_000 blocks further ones until 15_000, while
        // healthy reopens the window at once.
        if (!accepts(token) || active == null || now < nextFailureAt) return null
        nextFailureAt = now + 5_000L
        return policy.failed(now)
    }

    fun check(now: Long, connected: Boolean): Int? = when {
        closed -> null
        active == null -> policy.retry(now)
        // Health reported under 15 s ago on a connected bridge counts as fine; anything else goes
        // through the failure check.
        connected && now - lastHealthAt < 15_000L -> policy.retry(now)
        else -> failed(generation, now)
    }

    /**
     * dispose runs even if detach throws.
     */
    private fun retire(previous: T?) {
        previous ?: return
        try {
            detach(previous)
        } finally {
            dispose(previous)
        }
    }

    fun stop() {
        val previous: T?
        synchronized(lock) {
            generation++
            previous = active
            active = null
        }
        retire(previous)
    }

    override fun close() {
        // Setting closed first makes a concurrent replace fail its token check instead of
        // installing a new value.
        synchronized(lock) { closed = true }
        stop()
    }
}
