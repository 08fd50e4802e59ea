package ru.branono.quiclab

import org.json.JSONObject

fun probeRetryIds(old: JSONObject): Set<String> {
    val phases = old.optJSONObject("phases")
    // Accepts both a single snapshot and one split into phases.
    val snapshots = if (phases == null) listOf(old) else phases.keys().asSequence().map { phases.getJSONObject(it) }.toList()
    val rows = snapshots.flatMap { snapshot -> snapshot.getJSONArray("rows").let { array -> (0 until array.length()).map { array.getJSONObject(it) } } }
    // Rows with no outcome count as failed.
    return rows.filter { it.optString("outcome") != "success" }.map { it.getString("id") }.toSet()
}
