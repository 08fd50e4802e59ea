/*
 * Turns a pairing link into an invitation and throws on any deviation from one strict shape.
 * Fragment pairs are URL-decoded into a map, and then the key set, the server, the id and token,
 * and the duration are checked in turn.
 */
package ru.branono.quiclab

import java.net.URI
import java.net.URLDecoder

/** Приглашение временного редактора. */
data class TemporaryEditorInvitation(val endpoint: String, val id: String, val token: String, val minutes: Int) {
    companion object {
        fun parse(raw: String): TemporaryEditorInvitation {
            // The length is capped before any parsing.
            require(raw.length <= 4096)
            val uri = URI(raw)
            require(uri.scheme == "quiclab" && uri.host == "editor" && uri.path == "/pair" && uri.rawQuery == null && uri.userInfo == null && uri.port == -1)
            val fields = LinkedHashMap<String, String>()
            val tokens = uri.rawFragment?.split(*charArrayOf()) ?: error("Нет параметров")
            for (part in tokens) {
                val data = part.split(*charArrayOf(), limit = 2)
                require(data.size == 2)
                val key = URLDecoder.decode(data[0], "UTF-8")
                // A repeated key is rejected rather than overwritten.
                require(key !in fields)
                fields[key] = URLDecoder.decode(data[1], "UTF-8")
            }
            require(fields.keys == setOf("server", "", "token", "minutes"))
            val endpoint = URI(fields.getValue("server"))
            // The server must be a bare https origin; port -1 means the default, and 0 is refused.
            require(endpoint.scheme == "https" && endpoint.host != null && endpoint.userInfo == null && endpoint.rawQuery == null && endpoint.rawFragment == null && endpoint.path.isNullOrEmpty() && endpoint.port in -1..65535 && endpoint.port != 0)
            val id = fields.getValue(""); val token = fields.getValue("token")
            require(Regex("").matches(id) && Regex("").matches(token))
            // A non-numeric value throws NumberFormatException before the range check.
            val minutes = fields.getValue("minutes").toInt()
            require(minutes in listOf(15, 30, 60))
            return TemporaryEditorInvitation(endpoint.toASCIIString(), id, token, minutes)
        }
    }
}
