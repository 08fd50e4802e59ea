/*
 * Reads and changes a device's server exit choice through the device management service. Both
 * fetch and select go through request. request loads the profile identity and checks it with
 * endpoint. It then has LabVpnService.fetchUpdate write the reply into a cache temp file, and
 * parse turns that reply into a View. select sends the chosen id with the revision it was based
 * on, then asks LabVpnService to restart the updated exit.
 */
package ru.branono.quiclab

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.net.URI

object ServerExitSelection {
    data class Choice(val id: String, val name: String, val disabled: Boolean)
    data class View(
        val selected: String,
        val effective: String,
        val legacy: Boolean,
        val blocked: Boolean,
        val pending: Boolean,
        val revision: String,
        val choices: List<Choice>
    )

    private val idPattern = Regex("[a-z][a-z0-9_-]{0,63}")
    private val hexPattern = Regex("[a-fA-F0-9]{64}")

    fun endpoint(identity: JSONObject): String {
        val id = identity.optString("device_id")
        val url = identity.optString("config_url")
        require(id.matches(Regex("[a-zA-Z0-9_-]{1,128}")) &&
            identity.optString("update_token").matches(hexPattern)) { "Нужен профиль с ключом управления устройством" }
        ServiceTransfer.validateMetadata(identity)
        val uri = URI(url)
        require(url.length <= 2048 && uri.rawPath == "/api/v1/devices/$id/config") { "Адрес управления не соответствует устройству" }
        return url.removeSuffix("/config") + "/server-exit"
    }

    /**
     * Throws on any reply over 64 KiB (counted in default-charset bytes) or with more than 32
     * choices. Each choice needs a unique id, protocol awg, and a non-empty name of at most 128
     * bytes with no control characters; a missing disabled reads as false.
     */
    fun parse(raw: String): View {
        require(raw.toByteArray().size <= 64 * 1024)
        val value = JSONObject(raw)
        val revision = value.getString("revision")
        val selected = value.getString("selected")
        require(hexPattern.matches(revision) && (selected.isEmpty() || idPattern.matches(selected)))
        val array = value.getJSONArray("choices")
        require(array.length() <= 32)
        val choices = (0 until array.length()).map { index ->
            val choice = array.getJSONObject(index)
            val id = choice.getString("id")
            val name = choice.getString("name")
            require(idPattern.matches(id) && choice.getString("protocol") == "awg" &&
                name.isNotEmpty() && name.toByteArray().size <= 128 && name.none(Char::isISOControl))
            Choice(id, name, choice.optBoolean("disabled"))
        }
        require(choices.map(Choice::id).distinct().size == choices.size)
        val result = View(
            selected,
            value.getString("effective"),
            value.getBoolean("legacy"),
            value.getBoolean("blocked"),
            value.getBoolean("pending"),
            revision,
            choices
        )
        // effective must name a listed choice or be empty, and the next check allows it to be
        // empty only when the reply is legacy or blocked.
        require(result.effective.isEmpty() || choices.any { it.id == result.effective })
        require(result.legacy || result.blocked || result.effective.isNotEmpty())
        return result
    }

    fun fetch(context: Context, profile: String, consent: Boolean = false): View =
        request(context, profile, null, consent)

    fun select(
        context: Context,
        profile: String,
        id: String,
        revision: String,
        consent: Boolean = false
    ): View {
        // An empty id passes this check, and the revision must be 64 hex digits, the same shape
        // parse accepts.
        require((id.isEmpty() || idPattern.matches(id)) && hexPattern.matches(revision))
        val body = JSONObject()
            .put("server_exit_id", id)
            .put("revision", revision)
            .toString()
        // The restart runs only after the request returns; a failing request or parse throws first
        // and skips it.
        val result = request(context, profile, body, consent)
        LabVpnService.restartUpdatedExit(context, profile)
        return result
    }

    private fun request(
        context: Context,
        profile: String,
        body: String?,
        consent: Boolean
    ): View {
        val identity = VpnIdentity.load(context, profile)
        // Called for its checks, so a profile without a matching management URL or token throws
        // before any request is made.
        endpoint(identity)
        // The temp file is deleted in finally, whether the fetch or the parse succeeds or throws.
        val output = File.createTempFile("server-exit-", ".json", context.cacheDir)
        try {
            // A null body selects the plain server-exits action; a non-null body sends
            // select-server-exit.
            LabVpnService.fetchUpdate(
                context,
                profile,
                if (body == null) "server-exits" else "select-server-exit",
                output,
                consent,
                body = body
            )
            return parse(output.readText())
        } finally {
            output.delete()
        }
    }
}
