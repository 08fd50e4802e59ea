/*
 * Works out which profile ids the profiles in a configuration JSON refer to, and checks those
 * references. dependencies supplies the reference edges (group members and a relay exit profile).
 * names and incomplete both build on it: names collects ids that need a label, and incomplete
 * walks the edges from the active profiles. missingCredentials returns a set of the type that
 * incomplete takes as missing. validateGroups checks the size of each group after mapping its ids
 * to logical connections.
 */
package ru.branono.quiclab

import org.json.JSONArray
import org.json.JSONObject

internal object ConfigurationReferences {
    /**
     * Edges are the group member ids plus a non-blank relay_exit_profile_id. The set merges
     * duplicates, and settings with neither yield an empty set.
     */
    fun dependencies(settings: JSONObject): Set<String> = buildSet {
        val members = settings.optJSONArray(AdaptiveGroups.MEMBERS)
        if (members != null) for (i in 0 until members.length()) add(members.getString(i))
        settings.optString("relay_exit_profile_id").takeIf(String::isNotBlank)?.let(::add)
    }

    fun names(payload: JSONObject): Map<String, String> = buildMap {
        val profiles = payload.optJSONArray("profiles") ?: JSONArray()
        // Real names are added first, so the later putIfAbsent passes only fill ids with no
        // profile entry, mapping each to itself (an unknown member "x" maps to "x").
        for (i in 0 until profiles.length()) profiles.getJSONObject(i).let { put(it.getString("id"), it.getString("name")) }
        for (i in 0 until profiles.length()) dependencies(profiles.getJSONObject(i).getJSONObject("settings")).forEach { putIfAbsent(it, it) }
        payload.optJSONObject("routing")?.also { routing ->
            putIfAbsent(routing.getString("currentProfileId"), routing.getString("currentProfileId"))
            // Each key of the routing settings object is treated as a profile id.
            routing.getJSONObject("settings").keys().forEach { putIfAbsent(it, it) }
            routing.getJSONArray("enabledProfileIds").let { ids -> for (i in 0 until ids.length()) putIfAbsent(ids.getString(i), ids.getString(i)) }
        }
        payload.optJSONObject("network")?.also { network ->
            network.optJSONObject("dns")?.optString("profileId")?.takeIf(String::isNotEmpty)?.let { putIfAbsent(it, it) }
        }
    }

    fun incomplete(document: JSONObject, missing: Set<String>): Boolean {
        val profiles = document.getJSONArray("profiles")
        val settings = buildMap { for (i in 0 until profiles.length()) profiles.getJSONObject(i).let { put(it.getString("id"), it.getJSONObject("settings")) } }
        // In multiple mode the walk starts from every enabled id; otherwise it starts from the
        // current profile alone.
        val roots = if (document.getBoolean("multiple")) {
            document.getJSONArray("enabledProfileIds").let { array -> (0 until array.length()).map(array::getString) }
        } else listOf(document.getString("currentProfileId"))
        val pending = ArrayDeque(roots)
        // Tunnel-mode DNS uses a profile of its own, so that profile must also resolve.
        document.getJSONObject("dns").takeIf { it.getString("mode") == "tunnel" }?.let { pending.add(it.getString("profileId")) }
        val visited = mutableSetOf<String>()
        while (pending.isNotEmpty()) {
            val id = pending.removeFirst()
            // The visited set ends cycles, such as two groups that list each other.
            if (!visited.add(id)) continue
            // Only reachable ids matter: a missing profile that no root leads to leaves the result
            // false.
            if (id in missing || id !in settings) return true
            pending.addAll(dependencies(settings.getValue(id)))
        }
        return false
    }

    fun missingCredentials(document: JSONObject, runtime: JSONObject): Set<String> {
        val identities = runtime.getJSONObject("identities")
        val profiles = document.getJSONArray("profiles")
        return (0 until profiles.length()).map(profiles::getJSONObject).filter { profile ->
            val identity = identities.optJSONObject(profile.getString("id")) ?: JSONObject()
            // Transport defaults to quic, which needs both certificate and key. A profile with no
            // identity object counts as having all fields blank.
            when (profile.getJSONObject("settings").optString("transport", "quic")) {
                "vless" -> listOf("vless_config")
                "awg" -> listOf("awg_config")
                else -> listOf("certificate", "key")
            }.any { identity.optString(it).isBlank() }
        }.map { it.getString("id") }.toSet()
    }

    fun validateGroups(document: JSONObject, runtime: JSONObject) {
        val profiles = document.getJSONArray("profiles")
        // Returns early when no profile has a non-empty member list, which skips building the
        // snapshot.
        if ((0 until profiles.length()).none { profiles.getJSONObject(it).getJSONObject("settings").optJSONArray(AdaptiveGroups.MEMBERS)?.length() ?: 0 > 0 }) return
        val identities = runtime.getJSONObject("identities")
        val snapshot = buildMap { identities.keys().forEach { put(it, identities.getJSONObject(it)) } }
        val subscriptions = VlessSubscriptions.membershipSnapshot(snapshot)
        val logical = AdaptiveGroups.logicalConnections(subscriptions, runtime.optJSONObject("subscriptions") ?: JSONObject())
        for (index in 0 until profiles.length()) {
            val profile = profiles.getJSONObject(index)
            val members = profile.getJSONObject("settings").optJSONArray(AdaptiveGroups.MEMBERS) ?: continue
            val references = listOf(profile.getString("id")) + (0 until members.length()).map(members::getString)
            // Each id is replaced by its logical connection where one exists, so subscription
            // nodes that share a connection count once. The group's own id is one of the
            // references.
            val candidates = references.map { logical[it] ?: it }
            // For example, a group plus 16 distinct members gives 17 and throws
            // IllegalArgumentException.
            require(candidates.distinct().size <= 16) { "${profile.getString("name")}: после переноса больше 16 логических подключений. Объедините узлы подписки в один профиль группы перед переносом." }
        }
    }
}
