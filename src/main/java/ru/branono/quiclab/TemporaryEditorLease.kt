/*
 * Tracks a time-limited lease on the monotonic clock, so wall-clock changes neither extend nor
 * shorten it.
 */
package ru.branono.quiclab

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

/** Таймер монотонный; после отзыва или истечения срока аренда недействительна. */
class TemporaryEditorLease(minutes: Int, private val now: () -> Long = { SystemClock.elapsedRealtime() }) {
    private val deadline = now() + minutes * 60_000L
    private val revoked = AtomicBoolean(false)
    fun revoke() { revoked.set(true) }
    // Expiry sets the revoked flag, so an expired lease stays invalid.
    fun valid(): Boolean { if (now() >= deadline) revoke(); return !revoked.get() }
    // Integer division rounds down: 1500 ms left gives 1 second.
    fun remainingSeconds(): Long = if (valid()) ((deadline - now()) / 1000).coerceAtLeast(0) else 0
}
