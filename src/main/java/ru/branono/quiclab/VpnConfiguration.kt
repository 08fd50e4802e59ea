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
        var runtime = withSettings(JSONObject(identity.toString()), settings)
        val exit = settings.getString("relay_exit_profile_id", "").orEmpty()
        if (exit.isNotBlank()) runtime = VlessRelayRuntime.project(id, exit, runtime, withSettings(VpnIdentity.load(c, exit), effectivePreferences(c, exit)))
        AdaptiveGroups.attach(c, id, runtime)
        return runtime
    }

    private fun withSettings(identity: JSONObject, settings: SharedPreferences) =
        identity.apply { settingsJSON(settings).let { values -> values.keys().forEach { put(it, values.get(it)) } } }

    /** Settings as JSON; a string set becomes a sorted array. */
    internal fun settingsJSON(p: SharedPreferences): JSONObject = JSONObject().also { out ->
        p.all.toSortedMap().forEach { (key, value) -> out.put(key, if (value is Set<*>) org.json.JSONArray(value.map { it.toString() }.sorted()) else value) }
    }
}
