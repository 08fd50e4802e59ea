/*
 * Builds the list of VLESS probe sources while holding the configuration lock. Each VPN profile
 * with VLESS settings becomes a source whose nodes come from its saved URIs or its single config.
 * Each node carries an optional relay exit config and a primary or reserve role taken from the
 * live relay status. Selected profiles of non-group subscriptions are then merged into one source
 * per subscription, and the result is capped in size.
 */
package ru.branono.quiclab

import android.content.Context
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

object VlessProbeSources {
    fun list(c: Context): List<ProbeSource> = synchronized(MdmConfiguration.lock) {
        val profiles = VpnProfiles.list(c); val out = mutableListOf<ProbeSource>()
        for (profile in profiles) {
            // Any exception inside this block drops the whole profile, with no error reported.
            try {
                val config = VpnConfiguration.effectivePreferences(c, profile.id); val identity = VpnIdentity.load(c, profile.id)
                if (!identity.has("vless_config") && !identity.has("vless_uris")) continue
                val exitConfig = config.getString("relay_exit_profile_id", "")?.takeIf { it.isNotBlank() }?.let {
                    // The runtime is attached to a copy, so the identity read below stays as
                    // loaded.
                    val attached = VpnConfiguration.attachRuntime(c, profile.id, JSONObject(identity.toString())).getJSONObject("_exit_runtime")
                    // Only the first gateway is used, and the underlay keys are removed from a
                    // copy of it.
                    val gateways = attached.getJSONObject("gateways"); JSONObject(gateways.getJSONObject(gateways.keys().next()).toString()).apply { remove("underlay_vless_config"); remove("underlay_endpoint") }
                }
                val uris = identity.optJSONArray("vless_uris")
                val configs = if (uris != null) (0 until uris.length()).map { Mobile.importVLESSConfig(uris.getString(it)) } else listOf(identity.getString("vless_config"))
                val paths = VlessRelayStatus.snapshot()?.takeIf { it.optString("exitId") == profile.id }?.optJSONArray("paths") ?: JSONArray()
                // The URI of a node keeps its place in the list before duplicates are dropped.
                val nodes = configs.withIndex().distinctBy { it.value }.mapIndexed { index, (uriIndex, saved) ->
                    val vless = JSONObject(saved).getJSONObject("config")
                    val displayName = uris?.let { runCatching { VlessImport.metadata(it.getString(uriIndex)).optString("name") }.getOrDefault("") } ?: profile.name
                    // Path indices are 1-based and count nodes after duplicates are dropped, so
                    // the second distinct node (index 1) matches the path with index 2.
                    val path = (0 until paths.length()).map { paths.getJSONObject(it) }.firstOrNull { it.optInt("index") == index + 1 }
                    ProbeNode(probeHash(saved), displayName.ifBlank { vless.getString("Endpoint") }.take(100), vless.getString("Endpoint"), vless, exitConfig, path?.let { if (it.optBoolean("primary")) "primary" else "reserve" }.orEmpty())
                }
                out += ProbeSource(profile.id, profile.name, nodes)
            } catch (_: Throwable) {}
        }
        val subscriptions = VlessSubscriptions.list(c)
        val snapshot = if (subscriptions.length() > 0) VlessSubscriptions.membershipSnapshot(c) else JSONObject().put("profiles", JSONArray())
        for (subscriptionId in subscriptions.keys()) {
            val subscription = subscriptions.getJSONObject(subscriptionId)
            if (subscription.optBoolean("asGroup")) continue
            val selected = subscription.optJSONArray("selected") ?: continue
            val selectedIds = (0 until selected.length()).map { selected.getString(it) }.toSet()
            val memberIds = VlessSubscriptions.subscriptionProfileIds(snapshot, subscriptionId, selectedIds)
            val members = out.filter { it.id in memberIds }
            // The merged profiles leave the list, so a later subscription cannot claim them again.
            if (members.isEmpty()) continue; out.removeAll(members.toSet())
            out += ProbeSource(subscriptionId, subscription.optString("name", "Подписка"), members.flatMap { it.nodes }.distinctBy { it.id })
        }
        // Sources with no nodes or more than 256 nodes are dropped, and at most the first 32
        // remaining sources are kept, in order.
        out.filter { it.nodes.size in 1..256 }.take(32)
    }
}
