package ru.branono.quiclab

import org.json.JSONObject

object AwgImport {
    /** The peer endpoint of an AmneziaWG or WireGuard configuration. */
    fun metadata(config: String): JSONObject {
        var peer = false; var endpoint = ""
        config.lineSequence().map(String::trim).forEach { line ->
            if (line.startsWith("[")) peer = line.equals("[Peer]", ignoreCase = true)
            else if (peer && line.substringBefore('=').trim().equals("Endpoint", ignoreCase = true)) endpoint = line.substringAfter('=').trim()
        }
        require(Regex(".+:[0-9]{1,5}").matches(endpoint) && endpoint.substringAfterLast(':').toInt() in 1..65535) { "Нет адреса сервера AWG" }
        return JSONObject().put("endpoint", endpoint)
    }
}
