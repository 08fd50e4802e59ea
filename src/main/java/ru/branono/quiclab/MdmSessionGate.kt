/*
 * Wraps a session factory so that at most one wrapped session is open at a time. open claims an
 * atomic slot, builds the source session and returns a wrapper whose sync and close state is
 * guarded by the wrapper's own monitor. The slot is freed if the factory throws or returns null.
 * It is also freed when the wrapper is closed while no sync runs, or else by the running sync once
 * it ends after a close.
 */
package ru.branono.quiclab

import java.util.concurrent.atomic.AtomicBoolean

// Lets at most one session be open at a time; the slot is freed once the
// session is closed and no sync is running on it.
internal class MdmSessionGate {
    private val occupied = AtomicBoolean(false)

    fun open(factory: () -> MdmSession?): MdmSession? {
        // While the slot is held, open returns null without calling the factory.
        if (!occupied.compareAndSet(false, true)) {
            return null
        }
        val source = try {
            factory()
        } catch (failure: Throwable) {
            occupied.set(false)
            throw failure
        }
        if (source == null) {
            occupied.set(false)
            return null
        }
        return object : MdmSession {
            private var closed = false
            private var running = false

            override val isActive: Boolean
                get() = synchronized(this) {
                    !closed && source.isActive
                }

            override fun sync() {
                synchronized(this) {
                    // Calling sync after close, or while another sync runs, throws
                    // IllegalStateException.
                    check(!closed && !running)
                    running = true
                }
                try {
                    // The source sync runs outside the lock, so close can run from another thread
                    // in the middle of a sync.
                    source.sync()
                } finally {
                    synchronized(this) {
                        running = false
                        if (closed) {
                            occupied.set(false)
                        }
                    }
                }
            }

            override fun pause() {
                source.pause()
                // After pause the wrapper is closed, so it cannot sync again.
                close()
            }

            override fun close() {
                synchronized(this) {
                    if (closed) {
                        return
                    }
                    closed = true
                    try {
                        source.close()
                    } finally {
                        // If a sync is running, the slot stays held until that sync's finally
                        // block sees closed.
                        if (!running) {
                            occupied.set(false)
                        }
                    }
                }
            }
        }
    }
}
