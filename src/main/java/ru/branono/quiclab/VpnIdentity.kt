package ru.branono.quiclab

import android.content.Context
import org.json.JSONObject

/**
 * A profile's secrets, one JSON value per profile id. A VLESS identity keeps its portable
 * vless_uri (and vless_uris for a group) beside vless_config, the core's import of the first URI.
 */
object VpnIdentity {
    private fun prefs(c: Context) = c.getSharedPreferences("vpn_identities", Context.MODE_PRIVATE)
    fun load(c: Context, id: String): JSONObject = JSONObject(prefs(c).getString(id, "{}")!!)
    internal fun all(c: Context): JSONObject = JSONObject().also { out -> prefs(c).all.forEach { (id, value) -> out.put(id, JSONObject(value as String)) } }
    internal fun replace(c: Context, identities: JSONObject) {
        val editor = prefs(c).edit().clear()
        identities.keys().forEach { editor.putString(it, identities.getJSONObject(it).toString()) }
        check(editor.commit())
    }
}
