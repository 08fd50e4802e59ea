package ru.branono.quiclab

import android.content.Context
import org.json.JSONObject

/** Notices a VPN process that died while its service ran, and records it at the next start. */
object VpnProcessRecovery {
    private fun prefs(c: Context) = c.getSharedPreferences("vpn_process", Context.MODE_PRIVATE)

    internal fun running(c: Context, value: Boolean) { prefs(c).edit().putBoolean("running", value).apply() }

    fun restore(c: Context) {
        if (LabVpnService.active || !prefs(c).getBoolean("running", false)) return
        Diagnostics.event("vpn", JSONObject().put("event", "process_recovered"))
        running(c, false)
    }
}
