/*
 * Describes one probe target with its endpoint, JSON configuration and optional gateway, and
 * builds its initial public status row.
 */
package ru.branono.quiclab

import org.json.JSONObject

data class ProbeNode(
    val id: String,
    val name: String,
    val endpoint: String,
    val config: JSONObject,
    val gateway: JSONObject? = null,
    val role: String = "",
    val sourceName: String = "",
) {
    /**
     * The row starts queued with zero counts. A blank transport is reported as tcp, and
     * relayOutcome is not_applicable without a gateway and empty otherwise.
     */
    fun publicRow(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("endpoint", endpoint)
        .put("serverName", config.optString("ServerName"))
        .put("transport", config.optString("Transport").ifBlank { "tcp" })
        .put("sourceName", sourceName)
        .put("role", role)
        .put("haConfigured", gateway != null)
        .put("outcome", "queued")
        .put("relayOutcome", if (gateway == null) "not_applicable" else "")
        .put("echoSucceeded", 0)
        .put("totalMs", 0)
}
