package ru.branono.quiclab

import java.net.URI
import org.json.JSONObject

object ServiceTransfer {
    /** The URL fields must be https with a host and no user info. */
    fun validateMetadata(json: JSONObject) {
        listOf("apk_url", "config_url").filter(json::has).forEach { key ->
            val uri = URI(json.getString(key))
            require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null) { "Адрес $key должен быть HTTPS" }
        }
    }
}
