package ru.branono.quiclab

import java.net.URI
import mobile.Mobile
import org.json.JSONObject

object VlessImport {
    /** Name and endpoint of a supported VLESS URI or Xray outbound (no name): TCP with TLS or REALITY, or WebSocket with TLS. */
    fun metadata(uri: String): JSONObject {
        val config = JSONObject(Mobile.importVLESSConfig(uri)).getJSONObject("config")
        val transport = config.getString("Transport"); val security = config.getString("Security")
        require(transport == "tcp" && security in setOf("tls", "reality") || transport == "ws" && security == "tls") { "Неподдерживаемый VLESS" }
        return JSONObject().put("name", if (uri.trim().startsWith("{")) "" else URI(uri.trim()).fragment.orEmpty().trim()).put("endpoint", config.getString("Endpoint"))
    }
}
