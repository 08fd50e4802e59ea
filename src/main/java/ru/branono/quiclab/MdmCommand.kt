package ru.branono.quiclab

import java.time.Instant
import org.json.JSONObject

data class MdmCommand(val id: String, val kind: String, val bindingId: String, val epoch: Long, val issuedAt: Instant, val expiresAt: Instant, val probe: JSONObject?) {
    companion object {
        fun parse(value: JSONObject) = MdmCommand(value.getString("id"), value.getString("kind"), value.getString("bindingId"), value.getLong("epoch"),
            Instant.parse(value.getString("issuedAt")), Instant.parse(value.getString("expiresAt")), value.optJSONObject("probe"))
    }
}

data class MdmConfigRevision(val document: JSONObject, val mode: String)
