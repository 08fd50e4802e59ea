/*
 * Runs a probe pass for each network kind, one after another, on a background thread, and keeps
 * one JSON document describing the whole run. start copies the run's rows into a queued phase per
 * kind. The worker then acquires a ProbePhase for each kind, drives a VlessProbeEngine over it and
 * merges engine callbacks into the shared document under this object's lock. Every change goes
 * through publish, which bumps "sequence" and passes a copy to save. cancel and cancelPhase may
 * come from other threads; once "state" is no longer "running", later writes are dropped.
 */
package ru.branono.quiclab

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class VlessProbeSequence(private val save: (JSONObject) -> Unit) {
    @Volatile private var engine: VlessProbeEngine? = null
    @Volatile private var running: Boolean = false
    private var value: JSONObject? = null

    /**
     * running stays true until the worker thread exits, so after a cancel busy() can be true while
     * active() is false.
     */
    fun busy(): Boolean = running

    @Synchronized fun snapshot(): JSONObject? = value?.let { JSONObject(it.toString()) }

    @Synchronized fun active(): Boolean = value?.optString("state") == "running"

    @Synchronized fun start(run: JSONObject, kinds: List<String>, allowed: () -> Boolean = { true }, acquire: (String) -> ProbePhase): Boolean {
        // Needs one or two distinct kinds; ["wifi", "wifi"] or an empty list is rejected.
        if (running || kinds.isEmpty() || kinds.size > 2 || kinds.distinct().size != kinds.size) return false
        if (run.getJSONArray("rows").length() !in 1..256) return false
        // The round-trip through a string copies the run, so the caller's object is never changed.
        value = JSONObject(run.toString()).put("schema", 2).put("state", "running").put("sequence", 0)
        val phases = JSONObject()
        kinds.forEach { kind -> phases.put(kind, JSONObject().put("network", kind).put("state", "queued").put("rows", JSONArray(run.getJSONArray("rows").toString()))) }
        value!!.put("phases", phases)
        running = true
        publish()
        Thread {
            // Still active and still allowed by the caller; otherwise the whole run is canceled.
            fun permitted(): Boolean {
                if (!active()) return false
                // If allowed throws, it counts as refused, and the run is canceled with
                // permission_denied.
                if (runCatching(allowed).getOrDefault(false)) return true
                val id = run.getString("runId")
                cancel(id, "permission_denied")
                return false
            }
            try {
                for (kind in kinds) {
                    if (!permitted()) break
                    var phase: ProbePhase? = null
                    try {
                        phase = acquire(kind)
                        if (!permitted()) break
                        // The phase's rows are copied under the lock, so the engine does not share
                        // them with the document.
                        val phaseRun = synchronized(this) { JSONObject(run.toString()).put("network", kind).put("state", "running").put("rows", JSONArray(phases.getJSONObject(kind).getJSONArray("rows").toString())) }
                        val current = VlessProbeEngine { result ->
                            synchronized(this) {
                                // A callback arriving after the run stopped must not overwrite its final state.
                                if (active()) {
                                    phases.put(kind, JSONObject(result.toString()))
                                    value!!.put("network", kind).put("rows", result.getJSONArray("rows"))
                                    publish()
                                }
                            }
                        }
                        this.engine = current
                        current.start(phaseRun) { index ->
                            if (!permitted()) {
                                JSONObject().put("outcome", "permission_denied")
                            } else {
                                val result = phase!!.work(index)
                                // A refusal seen after the work item cancels the run, but this
                                // item's result is still returned.
                                permitted()
                                result
                            }
                        }
                        // A cancel that ran before engine was set could not reach this engine, so
                        // it is canceled here.
                        if (!active()) current.cancel(run.getString("runId"))
                        while (current.busy()) current.awaitStopped()
                    } catch (error: Exception) {
                        if (permitted()) synchronized(this) {
                            if (active()) {
                                // Any failure other than ProbePhaseSkipped is recorded as
                                // no_network, and every row of the phase gets that reason.
                                val reason = (error as? ProbePhaseSkipped)?.reason ?: "no_network"
                                val phaseRows = phases.getJSONObject(kind).put("state", "skipped").put("reason", reason).getJSONArray("rows")
                                for (rowIndex in 0 until phaseRows.length()) phaseRows.getJSONObject(rowIndex).put("outcome", reason)
                                value!!.put("network", kind).put("rows", phaseRows)
                                publish()
                            }
                        }
                    } finally {
                        engine = null
                        // The phase is closed even after a failure, and errors from close are
                        // ignored.
                        runCatching { phase?.close() }
                    }
                }
            } finally {
                // A last permission check may cancel the run, so it ends as permission_denied
                // instead of finished.
                permitted()
                synchronized(this) {
                    try {
                        if (active()) {
                            value!!.put("state", "finished").put("finishedAt", Instant.now().toString())
                            publish()
                        }
                    } finally {
                        // running is cleared even if publish throws, so a later start is not
                        // blocked.
                        running = false
                    }
                }
            }
        }.apply { name = "probe-sequence" }.start()
        return true
    }

    /**
     * Returns false unless id is the current run and it is still running; only queued or running
     * phases and rows are marked with reason.
     */
    fun cancel(id: String, reason: String = "canceled"): Boolean {
        val current = synchronized(this) {
            val run = value ?: return false
            if (run.optString("runId") != id || !active()) return false
            run.put("state", reason).put("finishedAt", Instant.now().toString())
            val phases = run.getJSONObject("phases")
            phases.keys().forEach { key ->
                val phase = phases.getJSONObject(key)
                if (phase.optString("state") in listOf("queued", "running")) {
                    phase.put("state", reason)
                    val rows = phase.getJSONArray("rows")
                    for (index in 0 until rows.length()) {
                        if (rows.getJSONObject(index).optString("outcome") in listOf("queued", "running")) rows.getJSONObject(index).put("outcome", reason)
                    }
                }
            }
            // Top-level rows are refreshed from the phase of the network shown last.
            phases.optJSONObject(run.optString("network"))?.let { run.put("rows", it.getJSONArray("rows")) }
            publish()
            engine
        }
        // The engine is canceled after the lock is released.
        current?.cancel(id, reason)
        return true
    }

    /**
     * Cancels only the engine's current phase; the worker loop then moves on to the next kind.
     */
    fun cancelPhase(reason: String, expectedKind: String? = null): Boolean {
        val active = engine ?: return false
        val snapshot = active.snapshot() ?: return false
        if (expectedKind != null && snapshot.optString("network") != expectedKind) return false
        return active.cancel(snapshot.optString("runId"), reason)
    }

    private fun publish() {
        value!!.put("sequence", value!!.optLong("sequence") + 1)
        save(JSONObject(value.toString()))
    }
}

/**
 * Gives the ids of rows whose outcome is not success, across all phases or in a single-network
 * run. An id found in both phases appears once, and a row with no "id" makes getString throw.
 */
fun probeRetryIds(old: JSONObject): Set<String> {
    val phases = old.optJSONObject("phases")
    val snapshots = if (phases == null) listOf(old) else phases.keys().asSequence().map { phases.getJSONObject(it) }.toList()
    val rows = snapshots.flatMap { snapshot -> snapshot.getJSONArray("rows").let { array -> (0 until array.length()).map { array.getJSONObject(it) } } }
    return rows.filter { it.optString("outcome") != "success" }.map { it.getString("id") }.toSet()
}
