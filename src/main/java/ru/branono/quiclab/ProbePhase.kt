/*
 * Pairs a phase's work function with a release callback run on close.
 */
package ru.branono.quiclab

import org.json.JSONObject

class ProbePhase(
    val work: (Int) -> JSONObject,
    private val release: () -> Unit,
) : AutoCloseable {
    override fun close() {
        release()
    }
}
