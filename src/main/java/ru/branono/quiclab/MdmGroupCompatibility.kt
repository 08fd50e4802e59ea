/*
 * Adapts MDM configuration documents for servers that lack automatic-group support, in both
 * directions. forServer removes group members before a document goes out, or refuses when a
 * non-vless profile names a relay exit. incoming rejects server documents that carry members and,
 * for "current" revisions, restores the stored members before validating with Mobile.
 * allowsDependency decides whether a profile id can be reached from a selected root profile.
 */
package ru.branono.quiclab

import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

object MdmGroupCompatibility {
    const val CAPABILITY = "automatic_groups_v1"
    const val SERVER_FLAG = "server_automatic_groups_v1"

    fun forServer(document: JSONObject, supported: Boolean): JSONObject? {
        // Parsing the serialized text makes an independent copy, so the caller's document is never
        // altered.
        val copy = JSONObject(document.toString())
        if (supported) return copy
        val profiles = copy.getJSONArray("profiles")
        repeat(profiles.length()) { index ->
            val settings = profiles.getJSONObject(index).getJSONObject("settings")
            // Returning null means the document cannot be sent to this server. The partly stripped
            // copy is then dropped.
            if (settings.optString("transport") != "vless" && settings.optString("relay_exit_profile_id").isNotBlank()) return null
            settings.remove(AdaptiveGroups.MEMBERS)
        }
        return copy
    }

    fun incoming(
        desired: MdmConfigRevision,
        previous: JSONObject,
        supported: Boolean,
    ): MdmConfigRevision {
        if (supported) return desired
        val document = JSONObject(desired.document.toString())
        val profiles = document.getJSONArray("profiles")
        val stored = previous.getJSONArray("profiles")
        // Maps each stored profile id to its settings. If an id repeats, the later entry wins.
        val sources = buildMap {
            for (index in 0 until stored.length()) {
                val item = stored.getJSONObject(index)
                put(item.getString("id"), item.getJSONObject("settings"))
            }
        }
        repeat(profiles.length()) { index ->
            val item = profiles.getJSONObject(index)
            val settings = item.getJSONObject("settings")
            // Throws IllegalArgumentException when the server sends members it cannot manage.
            require(!settings.has(AdaptiveGroups.MEMBERS)) {
                "Обновите MDM-сервер для управления группами"
            }
            // A "current" revision keeps the automatic-group members already stored for the profile.
            if (desired.mode != "current") return@repeat
            val members = sources[item.getString("id")]?.optJSONArray(AdaptiveGroups.MEMBERS)
            // Copying through the string keeps the stored and returned documents from sharing one
            // array.
            if (members != null) settings.put(AdaptiveGroups.MEMBERS, JSONArray(members.toString()))
        }
        // Validation runs on the merged document, so it checks exactly what is returned.
        Mobile.validateMDMConfiguration(document.toString())
        return desired.copy(document = document)
    }

    fun allowsDependency(runtime: JSONObject, root: String, id: String): Boolean {
        val preferences = runtime.getJSONObject("preferences")
        val meta = preferences.getJSONObject("vpn_profiles")
        val multiple = meta.optJSONArray("multiple_enabled") ?: JSONArray()
        // With "multiple" set, the root must be listed in multiple_enabled. Otherwise it must
        // equal "current".
        val rootSelected = if (meta.optBoolean("multiple")) {
            (0 until multiple.length()).any { multiple.optString(it) == root }
        } else meta.optString("current") == root
        // An unselected root can still pass if MdmProfileSelection allows it.
        if (!rootSelected && !MdmProfileSelection.allows(runtime, root)) return false
        // Root "default" reads the "vpn" key, and a root such as "work" reads "vpn_work". A
        // missing key gives false.
        val settings = preferences.optJSONObject(
            if (root == "default") "vpn" else "vpn_" + root,
        ) ?: return false
        // Once the root passes, the root itself is always allowed, and any other id must appear
        // among its dependencies.
        return id == root || ConfigurationReferences.dependencies(settings).contains(id)
    }
}
