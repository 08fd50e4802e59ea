/*
 * Builds the candidate node list for an automatic group profile and rebuilds single-connection
 * configs from it. attach gathers the group's own config and each member profile's stored identity
 * and preferences, and passes each through candidates. It merges the results round-robin and
 * writes them under CANDIDATES in the given config, only after every check has passed.
 * logicalConnections gives all profiles of one subscription a shared id, so they count once toward
 * the logical limit and their candidates share a connection_id. gateway works in the other
 * direction: it copies a root config and replaces its connection fields with those of one
 * candidate.
 */
package ru.branono.quiclab

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

import mobile.Mobile

import org.json.JSONArray
import org.json.JSONObject

internal object AdaptiveGroups {
    const val MEMBERS = "automatic_group_members"
    const val CANDIDATES = "_group_candidates"

    /**
     * Excludes the group profile itself, so with the group added there are at most 32 entries,
     * which matches the error text in attach.
     */
    private const val MAX_MEMBERS = 31
    private const val MAX_CONNECTIONS = 4096
    private const val MAX_LOGICAL_CONNECTIONS = 16
    val SUPPORTED = setOf("vless", "awg", "quic", "https")
    /**
     * These keys describe one connection. gateway strips them from the root and takes them from
     * the candidate; candidates copies them for transports other than vless and awg.
     */
    private val connectionKeys = listOf(
        "transport", "endpoint", "hostname", "certificate", "key", "ca",
        "server_name", "verify_name", "control_url", "transit_endpoint",
        "data_version", "awg_config", "vless_config",
    )

    fun gateway(candidate: JSONObject, root: JSONObject): JSONObject {
        // A candidate without a gateway object is treated as VLESS, and its endpoint is read from
        // config.config.Endpoint inside its config string.
        val servers = candidate.optJSONObject("gateway") ?: candidate.getString("config").let { config ->
            JSONObject()
                .put("transport", "vless")
                .put("vless_config", config)
                .put("endpoint", JSONObject(config).getJSONObject("config").getString("Endpoint"))
        }
        // The string round trip gives a deep copy, so root is left unchanged. The removed
        // multi-node and group fields leave a config for exactly one connection.
        val copy = JSONObject(root.toString())
        (connectionKeys + listOf(
            "vless_uris", "server_config", "_exit_runtime", CANDIDATES,
            "underlay_vless_config", "underlay_awg_config", "underlay_endpoint",
        )).forEach(copy::remove)
        connectionKeys.forEach { key ->
            if (servers.has(key)) {
                copy.put(key, servers.get(key))
            }
        }
        return copy.put("max_availability", false)
    }

    /**
     * For each subscription, its members are the profiles found for the selected keys plus the
     * snapshot's profile keys. The legacy id is added when it exists, and every member is mapped
     * to "subscription.<id>".
     */
    internal fun logicalConnections(snapshot: JSONObject, subscriptions: JSONObject): Map<String, String> {
        val result = mutableMapOf<String, String>()
        val profiles = snapshot.getJSONArray("profiles")
        val known = (0 until profiles.length()).map { profiles.getJSONObject(it).getString("id") }.toSet()
        subscriptions.keys().forEach { id ->
            val selected = subscriptions.getJSONObject(id).optJSONArray("selected") ?: JSONArray()
            val selectedKeys = (0 until selected.length()).map(selected::getString).toSet()
            val profileKeys = selectedKeys + VlessSubscriptions.profileKeys(snapshot, id).values
            // This is a name-based UUID built from the subscription id. It counts only when a
            // profile with that id is present in the snapshot.
            val legacy = UUID.nameUUIDFromBytes("vless-group:$id".toByteArray()).toString()
            val members = VlessSubscriptions.subscriptionProfileIds(snapshot, id, profileKeys).toMutableSet()
            if (known.contains(legacy)) {
                members.add(legacy)
            }
            members.forEach { profileID ->
                val previous = result.put(profileID, "subscription.$id")
                // members is a set, so this fails only when a second subscription claims a profile
                // that is already mapped.
                require(previous == null || previous == "subscription.$id") {
                    "Неоднозначная принадлежность профиля подписке"
                }
            }
        }
        return result
    }

    /**
     * An existing CANDIDATES array is returned as is. awg and quic/https each yield one candidate,
     * while vless yields one candidate per distinct imported config.
     */
    fun candidates(id: String, source: JSONObject): List<JSONObject> {
        source.optJSONArray(CANDIDATES)?.let { nested ->
            return (0 until nested.length()).map(nested::getJSONObject)
        }
        val transport = source.optString("transport", "vless")
        require(transport in SUPPORTED) { "Транспорт не поддерживает автоматическую группу" }
        if (transport != "vless") {
            val gateway = JSONObject().put("transport", transport)
            if (transport == "awg") {
                val config = source.getString("awg_config")
                // The endpoint parsed from the AWG config is used only when source has no endpoint
                // or a blank one.
                val metadata = AwgImport.metadata(config)
                gateway.put("awg_config", config).put(
                    "endpoint",
                    source.optString("endpoint").ifBlank { metadata.getString("endpoint") },
                )
            } else {
                connectionKeys.forEach { key -> if (source.has(key)) gateway.put(key, source.get(key)) }
                // These configs may have been copied through connectionKeys, and they belong to
                // other transports.
                gateway.remove("awg_config")
                gateway.remove("vless_config")
                require(listOf("endpoint", "certificate", "key").all { gateway.optString(it).isNotBlank() }) {
                    "Нет адреса или ключей подключения"
                }
            }
            return listOf(
                JSONObject().put("connection_id", id).put("transport", transport)
                    .put("config", gateway.toString()).put("gateway", gateway),
            )
        }
        // vless_uris takes precedence over vless_config. With no URIs and a blank vless_config the
        // list is empty, and the check below rejects it.
        val imported = source.optJSONArray("vless_uris")?.let { uris ->
            (0 until uris.length()).map { Mobile.importVLESSConfig(uris.getString(it)) }
        } ?: listOf(source.optString("vless_config")).filter(String::isNotBlank)
        // The count is checked before distinct, so duplicate URIs count toward the limit of 256
        // even though they yield fewer candidates.
        require(imported.size in 1..256) { "Подключение должно содержать от 1 до 256 VLESS узлов" }
        return imported.distinct().map { config ->
            JSONObject()
                .put("connection_id", id)
                .put("config", config)
                .put("transport", "vless")
                .put("gateway", vlessGateway(config))
        }
    }

    private fun vlessGateway(canonical: String): JSONObject {
        val endpoint = JSONObject(canonical).getJSONObject("config").getString("Endpoint")
        return JSONObject().put("transport", "vless").put("vless_config", canonical).put("endpoint", endpoint)
    }

    /**
     * Returns without touching config when the profile has no members. Otherwise it validates
     * limits, multiple-mode exclusivity, MDM rules and transports, and then sets CANDIDATES.
     */
    fun attach(context: Context, id: String, config: JSONObject) {
        val target = VpnConfiguration.effectivePreferences(context, id)
        val members = target.getStringSet(MEMBERS, emptySet()).orEmpty()
        if (members.isEmpty()) return
        require(target.getString("transport", "") in SUPPORTED) { "Транспорт не поддерживает автоматическую группу" }
        require(members.size <= MAX_MEMBERS && id !in members) { "Не более 32 профилей в группе; ссылка на себя запрещена" }
        val profiles = VpnProfiles.list(context).associateBy { it.id }.toMutableMap()
        // The group's own id comes first and the members follow in sorted order, so candidate
        // order is stable between runs.
        val rawMemberIds = listOf(id) + members.sorted()
        val logical = logicalConnections(
            VlessSubscriptions.membershipSnapshot(context), VlessSubscriptions.list(context),
        )
        // For example, group g with members a and b from subscription s gives [g, subscription.s],
        // which is 2 logical ids.
        val logicalIds = rawMemberIds.map { logical[it] ?: it }.distinct()
        require(logicalIds.size <= MAX_LOGICAL_CONNECTIONS) {
            "Не более $MAX_LOGICAL_CONNECTIONS логических подключений в группе"
        }
        // In multiple mode, no member may be an enabled exit itself. No other enabled group may
        // share this group's id or members.
        if (VpnProfiles.multiple(context)) {
            val enabled = VpnProfiles.enabled(context)
            require(members.none(enabled::contains)) { "Участник группы не может одновременно быть отдельным выходом multiple" }
            enabled.minus(id).forEach { other ->
                val otherMembers = VpnConfiguration.effectivePreferences(context, other)
                    .getStringSet(MEMBERS, emptySet()).orEmpty()
                require(rawMemberIds.none { it == other || it in otherMembers }) {
                    "Группы multiple имеют общие подключения"
                }
            }
        }
        val memberLists = rawMemberIds.map { memberId ->
            require(
                memberId in profiles &&
                    MdmConfiguration.canUseGroupDependency(context, id, memberId),
            ) {
                "Участник группы отсутствует или запрещён MDM"
            }
            val preferences = VpnConfiguration.effectivePreferences(context, memberId)
            require(preferences.getString("transport", "") in SUPPORTED) { "Транспорт участника не поддерживает автоматическую группу" }
            if (memberId != id) {
                require(preferences.getStringSet(MEMBERS, emptySet()).isNullOrEmpty()) { "Вложенные группы не поддерживаются" }
            }
            val servers = if (memberId == id) {
                // A copy, so config is not changed until the final put. Candidates of an earlier
                // attach are dropped, so they are built again from the current members.
                JSONObject(config.toString()).apply { remove(CANDIDATES) }
            } else {
                VpnIdentity.load(context, memberId)
            }
            // The member's preferences override the same fields in its stored identity.
            // data_version is stored as an int, with 1 as the default.
            servers.put("transport", preferences.getString("transport", "vless"))
            listOf("endpoint", "hostname", "ca", "server_name", "verify_name", "control_url", "transit_endpoint").forEach { key ->
                if (preferences.contains(key)) servers.put(key, preferences.getString(key, ""))
            }
            if (preferences.contains("data_version")) {
                servers.put("data_version", preferences.getInt("data_version", 1))
            }
            // The logical id becomes connection_id, so profiles from the same subscription merge
            // in the duplicate check below.
            candidates(logical[memberId] ?: memberId, servers)
        }
        // Interleave the members' candidates round-robin, skipping duplicate connection/config pairs.
        val nodes = JSONArray()
        val unique = mutableSetOf<Pair<String, String>>()
        // memberLists always holds the group's own entry, so maxOf never sees an empty list. For
        // lists [A1,A2] and [B1] the order is A1, B1, A2.
        val width = memberLists.maxOf(List<JSONObject>::size)
        for (index in 0 until width) {
            memberLists.forEach { list ->
                if (index < list.size) {
                    val node = list[index]
                    if (unique.add(node.getString("connection_id") to node.getString("config"))) {
                        nodes.put(node)
                    }
                }
            }
        }
        // This limit is checked after merging, so a failure here leaves config unchanged.
        require(nodes.length() <= MAX_CONNECTIONS) { "Не более $MAX_CONNECTIONS узлов в группе; состав не применён" }
        config.put(CANDIDATES, nodes)
    }
}
