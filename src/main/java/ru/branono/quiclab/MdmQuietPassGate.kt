package ru.branono.quiclab

// Quiet passes never overlap. Requests made while one is running
// collapse into exactly one later pass.
internal class MdmQuietPassGate {
    private var running = false
    private var followup = false

    @Synchronized
    fun start(): Boolean {
        if (running) {
            followup = true
            return false
        }
        running = true
        return true
    }

    @Synchronized
    fun finish(): Boolean {
        // The follow-up flag is consumed here, so each batch of requests yields at most one extra
        // pass.
        running = false
        val next = followup
        followup = false
        return next
    }

    @Synchronized
    fun cancel() {
        // Drops an owed follow-up pass; a running pass is stopped separately.
        followup = false
    }
}
