/*
 * Keeps one JSON status summary of a relay, rebuilt from a runtime model and a connection snapshot
 * on each update call. Update and clear are synchronized and share the lost-session counter, while
 * snapshot reads the volatile value without locking and hands out a parsed copy. Until update has
 * run, or after clear, snapshot returns null.
 */
package ru.branono.quiclab

import org.json.JSONArray
import org.json.JSONObject

object VlessRelayStatus {
    @Volatile private var value: JSONObject? = null
    /**
     * Capped at 1,000,000; only clear resets it.
     */
    private var lostSessions = 0
    private var lastLost = ""
    @Synchronized fun update(runtime: JSONObject, snapshot: JSONObject, lost: Boolean = false) {
        val connection = snapshot.optString("connection_id")
        // Each lost connection id is counted only once
        if (lost && connection != lastLost) { lostSessions = minOf(lostSessions + 1, 1_000_000); lastLost = connection }
        val model = runtime.getJSONObject("model")
        val profiles = model.getJSONArray("profiles")
        // Maps each profile id to its 1-based position, so the second profile gets index 2; paths
        // with an unknown profile_id are skipped.
        val indexes = (0 until profiles.length()).associate { profiles.getJSONObject(it).getString("id") to it + 1 }
        val paths = JSONArray()
        val source = snapshot.optJSONArray("paths") ?: JSONArray()
        // At most two paths are reported
        for (i in 0 until minOf(source.length(), 2)) {
            val path = source.getJSONObject(i)
            indexes[path.optString("profile_id")]?.let { index ->
                paths.put(JSONObject().put("index", index).put("network", path.getString("network"))
                    .put("ready", path.optBoolean("ready")).put("primary", path.optString("path_id") == snapshot.optString("preferred")))
            }
        }
        val ready = (0 until paths.length()).count { paths.getJSONObject(it).optBoolean("ready") }
        val state = when {
            // A lost session outranks everything else, even a running snapshot.
            lost -> "session_lost"
            !snapshot.optBoolean("running") -> "stopped"
            ready == 2 -> "ready"
            ready == 1 -> "degraded"
            else -> "no_path"
        }
        // The generation is taken from a "bond-<number>" connection id when possible
        value = JSONObject().put("exitId", model.getJSONArray("exits").getJSONObject(0).getString("id"))
            .put("generation", connection.removePrefix("bond-").toLongOrNull() ?: snapshot.optLong("generation"))
            .put("lostSessions", lostSessions).put("state", state).put("paths", paths)
    }
    @Synchronized fun clear() { value = null; lostSessions = 0; lastLost = "" }
    fun snapshot(): JSONObject? = value?.let { JSONObject(it.toString()) }
}
