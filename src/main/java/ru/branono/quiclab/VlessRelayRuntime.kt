/*
 * Prepares relay exits for VLESS gateways. resolve fills a map from gateway id to the resolved
 * address of its endpoint, and it keeps entries already present in previous. project reroutes
 * every candidate path of a source profile to a shared target exit. Each path becomes a profile
 * that uses the target's HTTPS or QUIC endpoint, paired with a gateway copy that carries the
 * target's credentials. The model is validated through Mobile, then returned inside a copy of the
 * source under _exit_runtime.
 */
package ru.branono.quiclab

import java.net.UnknownHostException
import java.security.MessageDigest
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

object VlessRelayRuntime {
    fun resolve(
        runtime: JSONObject,
        previous: JSONObject = JSONObject(),
        resolver: (String) -> String,
    ): JSONObject {
        val resolved = JSONObject(previous.toString())
        val gateways = runtime.getJSONObject("gateways")
        for (id in gateways.keys()) {
            // Ids already in previous are not resolved again, and hosts that throw
            // UnknownHostException are left out, so a later call retries them.
            if (resolved.has(id)) continue
            val gateway = gateways.getJSONObject(id)
            // underlay_endpoint takes precedence, and that is the key project writes for vless and
            // awg paths.
            val endpoint = gateway.optString("underlay_endpoint").ifBlank { gateway.optString("endpoint") }
            if (endpoint.isBlank()) continue
            try {
                resolved.put(id, resolver(endpoint))
            } catch (_: UnknownHostException) {
            }
        }
        return resolved
    }

    fun project(id: String, targetId: String, source: JSONObject, target: JSONObject): JSONObject {
        require(id != targetId) { "Профиль общего выхода не может ссылаться на себя" }
        require(listOf("endpoint", "certificate", "key").all { target.optString(it).isNotBlank() }) {
            "Нет HTTPS адреса или ключей общего выхода"
        }
        val endpoints = JSONObject().put(
            "https",
            target.optString("https_endpoint").ifBlank { target.getString("endpoint") },
        )
        if (target.optString("quic_endpoint").isNotBlank()) endpoints.put("quic", target.getString("quic_endpoint"))
        val allCandidates = AdaptiveGroups.candidates(id, source)
        require(allCandidates.isNotEmpty() && allCandidates.size <= 4096) { "Нет допустимых путей" }
        // Candidates with the same connection_id and config collapse to the first one, and the
        // priority below is the position after this step.
        val candidates = allCandidates.distinctBy {
            "${it.getString("connection_id")}:${it.getString("config")}"
        }
        val profiles = JSONArray(); val gateways = JSONObject(); var logical = JSONObject()
        for ((priority, candidate) in candidates.withIndex()) {
            val gateway = AdaptiveGroups.gateway(candidate, source)
            val transport = gateway.getString("transport")
            // Vless and awg paths are carried over the target's HTTPS endpoint, and any other
            // transport needs a matching target endpoint.
            val effectiveTransport = if (transport in setOf("vless", "awg")) "https" else transport
            val endpoint = endpoints.optString(effectiveTransport)
            require(endpoint.isNotBlank()) { "Общий выход не поддерживает транспорт $effectiveTransport" }
            // A direct path must already point at the target's endpoint, with the same certificate
            // and key.
            if (transport !in setOf("vless", "awg")) require(
                gateway.optString("endpoint") == endpoint && listOf("certificate", "key").all {
                    gateway.optString(it) == target.optString(it)
                },
            ) { "Прямой путь ведёт к другому выходу" }
            val rawConfig = candidate.getString("config")
            val connectionId = candidate.getString("connection_id")
            // The first 32 hex characters, or 128 bits, of SHA-256 over transport plus config make
            // profile ids such as "c1.<32 hex>", which stay distinct for different configs under
            // one connection.
            val fingerprint = MessageDigest.getInstance("SHA-256")
                .digest("$transport$rawConfig".toByteArray())
                .joinToString("") { "%02x".format(it) }.take(32)
            val profile = "$connectionId.$fingerprint"
            // logical maps each generated profile id back to its original connection id.
            logical.put(profile, connectionId)
            profiles.put(JSONObject()
                .put("id", profile)
                .put("exit_id", id)
                .put("transport", effectiveTransport)
                .put("endpoint", endpoint)
                .put("mode", "auto")
                .put("pool_size", 1)
                .put("priority", priority))
            // Each gateway copy loses its vless and awg configs, and its identity fields are
            // replaced by the target's, or removed when the target lacks them.
            gateways.put(profile, JSONObject(gateway.toString()).apply {
                remove("vless_config")
                remove("awg_config")
                listOf("hostname", "certificate", "key", "ca", "server_name",
                    "verify_name", "control_url", "data_version", "transit_endpoint",
                ).forEach {
                    remove(it)
                    if (target.has(it)) put(it, target.get(it))
                }
                put("endpoint", endpoint)
                // With no hostname, the host is taken from the target endpoint before its last
                // colon, so "host:443" gives "host".
                if (optString("hostname").isBlank()) put(
                    "hostname",
                    target.getString("endpoint").substringBeforeLast(':'),
                )
                put("transport", effectiveTransport)
                put("max_availability", true)
                // The original config and endpoint stay under underlay_ keys, and resolve later
                // reads underlay_endpoint from them.
                if (transport in setOf("vless", "awg")) {
                    put("underlay_${transport}_config", gateway.getString("${transport}_config"))
                    put("underlay_endpoint", gateway.getString("endpoint"))
                }
            })
        }
        // The model holds one demux exit named relay:targetId, which every generated profile
        // references through exit_id.
        val model = JSONObject().put("version", 1).put("exits", JSONArray()
            .put(JSONObject().put("id", id).put("name", "Общий выход")
                .put("kind", "demux").put("demux_id", "relay:$targetId")))
            .put("profiles", profiles)
        Mobile.validateVpnConfiguration(model.toString())
        // The copy switches the source itself to HTTPS with max_availability set, and economy is
        // turned off inside the runtime.
        return JSONObject(source.toString()).put("transport", "https").put("max_availability", true).put("_exit_runtime",
            JSONObject().put("model", model).put("gateways", gateways).put("logical_connections", logical)
                .put("target_endpoints", endpoints).put("economy", false))
    }
}
