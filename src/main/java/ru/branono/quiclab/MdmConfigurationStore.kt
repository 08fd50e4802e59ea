package ru.branono.quiclab

import android.content.Context
import android.content.SharedPreferences
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mirrors the local configuration as one runtime object: the preferences files it lives in, the
 * identities, the subscriptions and what MdmProfileSelection keeps. write() puts a runtime back.
 */
class MdmConfigurationStore(private val c: Context) {
    private val extra = c.getSharedPreferences("mdm_runtime", Context.MODE_PRIVATE)

    fun runtime(): JSONObject? {
        val meta = VpnProfiles.meta(c)
        val preferences = JSONObject().put("vpn_profiles", VpnConfiguration.settingsJSON(meta))
        VpnProfiles.list(c).forEach { preferences.put(key(it.id), VpnConfiguration.settingsJSON(VpnProfiles.preferences(c, it.id))) }
        val runtime = JSONObject().put("preferences", preferences).put("identities", VpnIdentity.all(c))
            .put("subscriptions", JSONObject(extra.getString("subscriptions", "{}")!!))
        val kept = JSONObject(extra.getString("kept", "{}")!!)
        kept.keys().forEach { runtime.put(it, kept.get(it)) }
        return runtime
    }

    fun write(runtime: JSONObject) {
        val preferences = runtime.getJSONObject("preferences")
        val old = VpnProfiles.list(c).map { it.id }
        put(VpnProfiles.meta(c), preferences.getJSONObject("vpn_profiles"))
        val ids = VpnProfiles.list(c).map { it.id }
        ids.forEach { put(VpnProfiles.preferences(c, it), preferences.optJSONObject(key(it)) ?: JSONObject()) }
        (old - ids.toSet()).forEach { check(VpnProfiles.preferences(c, it).edit().clear().commit()) }
        VpnIdentity.replace(c, runtime.getJSONObject("identities"))
        val editor = extra.edit().clear().putString("subscriptions", (runtime.optJSONObject("subscriptions") ?: JSONObject()).toString())
        val kept = JSONObject().also { kept -> KEPT.forEach { name -> runtime.opt(name)?.let { kept.put(name, it) } } }
        editor.putString("kept", kept.toString())
        check(editor.commit())
    }

    /** The runtime a configuration document gives; profiles sent without identity keep the stored one. */
    fun fromDocument(document: JSONObject, previous: JSONObject): JSONObject {
        val profiles = document.getJSONArray("profiles")
        val list = JSONArray(); val preferences = JSONObject(); val identities = JSONObject()
        val stored = previous.optJSONObject("identities") ?: JSONObject()
        for (i in 0 until profiles.length()) {
            val p = profiles.getJSONObject(i); val id = p.getString("id")
            list.put(JSONObject().put("id", id).put("name", p.getString("name")))
            preferences.put(key(id), p.getJSONObject("settings"))
            val identity = p.optJSONObject("identity")?.let(::stored) ?: stored.optJSONObject(id)
            identity?.let { identities.put(id, it) }
        }
        preferences.put("vpn_profiles", JSONObject().put("profiles", list.toString()).put("current", document.getString("currentProfileId"))
            .put("multiple", document.getBoolean("multiple")).put("multiple_enabled", document.getJSONArray("enabledProfileIds"))
            .put("dns", document.getJSONObject("dns").toString()))
        val next = JSONObject().put("preferences", preferences).put("identities", identities)
            .put("subscriptions", previous.optJSONObject("subscriptions") ?: JSONObject())
        KEPT.forEach { name -> previous.opt(name)?.let { next.put(name, it) } }
        return next
    }

    companion object {
        private val KEPT = listOf("profileSelection", "localTransports", "serverSelectedProfile")

        fun key(id: String) = if (id == "default") "vpn" else "vpn_$id"

        /** The configuration document of a runtime, identities in portable form when asked for. */
        fun document(runtime: JSONObject, includeSecrets: Boolean): JSONObject {
            val preferences = runtime.getJSONObject("preferences")
            val meta = preferences.getJSONObject("vpn_profiles")
            val list = JSONArray(meta.optString("profiles", "[]"))
            val profiles = JSONArray()
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i); val id = item.getString("id")
                val profile = JSONObject().put("id", id).put("name", item.getString("name"))
                    .put("settings", preferences.optJSONObject(key(id)) ?: JSONObject())
                val identity = runtime.getJSONObject("identities").optJSONObject(id)
                if (includeSecrets && identity != null) profile.put("identity", JSONObject(identity.toString()).apply { remove("vless_config") })
                profiles.put(profile)
            }
            return JSONObject().put("profiles", profiles).put("currentProfileId", meta.optString("current", list.optJSONObject(0)?.optString("id").orEmpty()))
                .put("multiple", meta.optBoolean("multiple")).put("enabledProfileIds", meta.optJSONArray("multiple_enabled") ?: JSONArray())
                .put("dns", meta.optString("dns").takeIf(String::isNotEmpty)?.let(::JSONObject) ?: JSONObject().put("mode", "system").put("profileId", ""))
        }

        /** A portable identity as stored: a VLESS one gains the core's import of its first URI. */
        private fun stored(portable: JSONObject): JSONObject {
            val identity = JSONObject(portable.toString())
            val first = identity.optJSONArray("vless_uris")?.optString(0) ?: identity.optString("vless_uri")
            if (first.isNotEmpty()) identity.put("vless_uri", first).put("vless_config", Mobile.importVLESSConfig(first))
            return identity
        }

        private fun put(p: SharedPreferences, values: JSONObject) {
            val editor = p.edit().clear()
            values.keys().forEach { key ->
                when (val v = values.get(key)) {
                    is Boolean -> editor.putBoolean(key, v)
                    is Int -> editor.putInt(key, v)
                    is Long -> editor.putLong(key, v)
                    is Number -> editor.putFloat(key, v.toFloat())
                    is JSONArray -> editor.putStringSet(key, (0 until v.length()).map(v::getString).toSet())
                    else -> editor.putString(key, v.toString())
                }
            }
            check(editor.commit())
        }
    }
}
