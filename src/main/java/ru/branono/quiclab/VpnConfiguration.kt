package ru.branono.quiclab

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object VpnConfiguration {
    fun effectivePreferences(c: Context, id: String): SharedPreferences = VpnProfiles.preferences(c, id)

    /**
     * The identity joined with the profile's settings, projected onto its relay exit profile when
     * relay_exit_profile_id is set, and given its candidates when the profile is a group.
     */
    fun attachRuntime(c: Context, id: String, identity: JSONObject): JSONObject {
        val settings = effectivePreferences(c, id)
        var runtime = JSONObject(identity.toString())
        settingsJSON(settings).let { values -> values.keys().forEach { runtime.put(it, values.get(it)) } }
        val exit = settings.getString("relay_exit_profile_id", "").orEmpty()
        if (exit.isNotBlank()) {
            val target = VpnIdentity.load(c, exit)
            settingsJSON(effectivePreferences(c, exit)).let { values -> values.keys().forEach { target.put(it, values.get(it)) } }
            runtime = VlessRelayRuntime.project(id, exit, runtime, target)
        }
        AdaptiveGroups.attach(c, id, runtime)
        return runtime
    }

    /** Settings as JSON; a string set becomes a sorted array. */
    internal fun settingsJSON(p: SharedPreferences): JSONObject = JSONObject().also { out ->
        p.all.toSortedMap().forEach { (key, value) -> out.put(key, if (value is Set<*>) org.json.JSONArray(value.map { it.toString() }.sorted()) else value) }
    }
}
