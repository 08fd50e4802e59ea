// Stand-in for the native core (a Go library with a Java binding, package `mobile`) that no
// registry serves: only the members the app calls, each doing its work in plain Kotlin.
package mobile

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object Mobile {
    private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    /** Parses a vless:// URI, or one Xray VLESS outbound, into the core's config JSON; throws on anything else. */
    @JvmStatic fun importVLESSConfig(uri: String): String {
        if (uri.trim().startsWith("{")) return outbound(JSONObject(uri))
        val u = URI(uri.trim())
        require(u.scheme == "vless" && u.rawUserInfo != null) { "not a VLESS URI" }
        val query = (u.rawQuery ?: "").split('&').filter(String::isNotEmpty).associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2); URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        return config(u.rawUserInfo, u.host.orEmpty(), u.port, query)
    }

    /** The fields of an Xray VLESS outbound under the URI's query names. */
    private fun outbound(out: JSONObject): String {
        require(out.getString("protocol") == "vless") { "not a VLESS outbound" }
        val server = out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        val user = server.getJSONArray("users").getJSONObject(0)
        val stream = out.optJSONObject("streamSettings") ?: JSONObject()
        val security = stream.optString("security")
        val tls = stream.optJSONObject(if (security == "reality") "realitySettings" else "tlsSettings") ?: JSONObject()
        val ws = stream.optJSONObject("wsSettings") ?: JSONObject()
        val host = server.getString("address").let { if (':' in it) "[$it]" else it }
        return config(user.getString("id"), host, server.getInt("port"), mapOf("type" to stream.optString("network"), "security" to security,
            "encryption" to user.optString("encryption"), "flow" to user.optString("flow"), "sni" to tls.optString("serverName"),
            "fp" to tls.optString("fingerprint"), "pbk" to tls.optString("publicKey"), "sid" to tls.optString("shortId"),
            "spx" to tls.optString("spiderX"), "path" to ws.optString("path"), "host" to (ws.optJSONObject("headers")?.optString("Host") ?: "")))
    }

    private fun config(id: String, host: String, port: Int, query: Map<String, String>): String {
        require(uuid.matches(id) && host.isNotBlank() && port in 1..65535) { "not a VLESS server" }
        val transport = query["type"].orEmpty().ifEmpty { "tcp" }
        val security = query["security"].orEmpty().ifEmpty { "none" }
        require(transport in setOf("tcp", "ws") && security in setOf("none", "tls", "reality")) { "unsupported VLESS transport" }
        require(query["encryption"].orEmpty().ifEmpty { "none" } == "none") { "unsupported VLESS encryption" }
        val config = JSONObject().put("UUID", id.lowercase()).put("Endpoint", "$host:$port")
            .put("Security", security).put("ServerName", query["sni"].orEmpty()).put("Fingerprint", query["fp"].orEmpty())
            .put("Flow", query["flow"].orEmpty()).put("Transport", transport).put("WebSocketPath", query["path"].orEmpty())
            .put("WebSocketHost", query["host"].orEmpty()).put("RealityPublicKey", query["pbk"].orEmpty())
            .put("ShortID", query["sid"].orEmpty()).put("SpiderX", query["spx"].orEmpty())
        return JSONObject().put("config", config).toString()
    }

    /** Checks the configuration document shape that transfer, apply and the MDM server share. */
    @JvmStatic fun validateMDMConfiguration(doc: String) {
        val root = JSONObject(doc)
        val profiles = root.getJSONArray("profiles")
        require(profiles.length() <= 32) { "too many profiles" }
        val ids = (0 until profiles.length()).map { i ->
            val p = profiles.getJSONObject(i)
            require(p.getString("id").isNotBlank() && p.get("name") is String && p.get("settings") is JSONObject) { "bad profile" }
            if (p.has("identity")) require(p.get("identity") is JSONObject) { "bad identity" }
            p.getString("id")
        }
        require(ids.distinct().size == ids.size) { "duplicate profile id" }
        require(root.get("currentProfileId") is String && root.get("multiple") is Boolean) { "bad selection" }
        val enabled = root.getJSONArray("enabledProfileIds")
        for (i in 0 until enabled.length()) require(enabled.getString(i) in ids) { "unknown enabled profile" }
        val dns = root.getJSONObject("dns")
        require(dns.get("mode") is String && dns.get("profileId") is String) { "bad dns" }
    }

    /** Checks the relay model that VlessRelayRuntime.project builds. */
    @JvmStatic fun validateVpnConfiguration(model: String) {
        val root = JSONObject(model)
        require(root.getInt("version") == 1) { "bad version" }
        val exits = root.getJSONArray("exits")
        require(exits.length() >= 1) { "no exits" }
        val exitIds = (0 until exits.length()).map { exits.getJSONObject(it).getString("id") }.toSet()
        val profiles = root.getJSONArray("profiles")
        require(profiles.length() in 1..4096) { "bad profile count" }
        val ids = (0 until profiles.length()).map { i ->
            val p = profiles.getJSONObject(i)
            require(p.getString("exit_id") in exitIds && p.getString("transport") in setOf("https", "quic") && p.getString("endpoint").isNotBlank() && p.getInt("priority") >= 0) { "bad path" }
            p.getString("id")
        }
        require(ids.distinct().size == ids.size) { "duplicate path" }
    }

    /** Merges a bundle's payload profiles into the draft by mode (add, update, replace) and mapping. */
    @JvmStatic fun prepareConfigurationImport(draft: String, bundle: String, decisions: String): String {
        val document = JSONObject(draft)
        val payload = JSONObject(bundle).getJSONObject("payload")
        val rules = JSONObject(decisions)
        val mode = rules.getString("mode")
        val mapping = rules.optJSONObject("mapping") ?: JSONObject()
        fun mapped(id: String) = mapping.optString(id).ifEmpty { id }
        val incoming = payload.optJSONArray("profiles") ?: JSONArray()
        val imported = (0 until incoming.length()).map { i ->
            val p = JSONObject(incoming.getJSONObject(i).toString()).also { it.put("id", mapped(it.getString("id"))) }
            val settings = p.getJSONObject("settings")
            settings.optJSONArray("automatic_group_members")?.let { m -> settings.put("automatic_group_members", JSONArray((0 until m.length()).map { mapped(m.getString(it)) })) }
            settings.optString("relay_exit_profile_id").takeIf(String::isNotBlank)?.let { settings.put("relay_exit_profile_id", mapped(it)) }
            p
        }
        val existing = document.getJSONArray("profiles")
        val result = when (mode) {
            "replace" -> imported
            "add", "update" -> {
                val byId = LinkedHashMap<String, JSONObject>()
                (0 until existing.length()).map(existing::getJSONObject).forEach { byId[it.getString("id")] = it }
                imported.forEach { p ->
                    require(mode == "update" || p.getString("id") !in byId) { "profile exists" }
                    require(mode == "add" || p.getString("id") in byId) { "profile to update is missing" }
                    byId[p.getString("id")] = p
                }
                byId.values.toList()
            }
            else -> throw IllegalArgumentException("unknown import mode")
        }
        document.put("profiles", JSONArray(result))
        val ids = result.map { it.getString("id") }
        if (mode == "replace") {
            val routing = payload.optJSONObject("routing")
            document.put("currentProfileId", routing?.optString("currentProfileId")?.let(::mapped) ?: ids.firstOrNull().orEmpty())
            document.put("multiple", routing?.optBoolean("multiple") ?: false)
            document.put("enabledProfileIds", JSONArray(routing?.optJSONArray("enabledProfileIds")?.let { e -> (0 until e.length()).map { mapped(e.getString(it)) } } ?: emptyList<String>()))
            payload.optJSONObject("network")?.optJSONObject("dns")?.let { dns -> document.put("dns", JSONObject().put("mode", dns.getString("mode")).put("profileId", mapped(dns.getString("profileId")))) }
        }
        validateMDMConfiguration(document.toString())
        return JSONObject().put("candidate", document).toString()
    }

    @JvmStatic fun newVLESSProbe(config: String, binder: SocketBinder, budget: TrafficBudget, kind: String): VLESSProbe =
        VLESSProbe(JSONObject(config), binder, budget, kind)
}
