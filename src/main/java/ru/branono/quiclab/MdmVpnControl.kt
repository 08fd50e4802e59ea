package ru.branono.quiclab

import android.content.Context
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object MdmVpnControl {
    /** Records an event for the next sync; at most 100 wait, the oldest go first. */
    fun event(c: Context, type: String, result: String, probeId: String? = null) = MdmStore(c).edit { root ->
        val events = root.optJSONArray("events") ?: JSONArray()
        events.put(JSONObject().put("type", type).put("result", result).put("at", Instant.now().toString()).apply { probeId?.let { put("probeId", it) } })
        while (events.length() > 100) events.remove(0)
        root.put("events", events)
    }
}
