package ru.branono.quiclab

import android.content.Context
import android.content.Intent
import android.net.Network
import android.net.VpnService
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The VPN host. The tunnel itself is not in this part of the program and nothing here starts
 * one: active is true only while an instance runs.
 */
class LabVpnService : VpnService() {
    override fun onCreate() {
        super.onCreate(); instance = this; active = true
        VpnProcessRecovery.running(this, true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "research-reconfigure") Diagnostics.event("vpn", JSONObject().put("event", "research_reconfigure").put("scope", ResearchSettings.effectiveScope(this).mode))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        active = false; if (instance === this) instance = null
        VpnProcessRecovery.running(this, false)
        super.onDestroy()
    }

    companion object {
        @Volatile var active = false
            private set
        @Volatile private var instance: LabVpnService? = null

        /** Keeps a probe socket out of the tunnel; without a tunnel there is nothing to keep it from. */
        fun protectProbe(fd: Long): Boolean = instance?.protect(fd.toInt()) ?: true

        /** The tunnel's underlying network; none while no tunnel runs. */
        fun probeNetwork(): Network? = null

        /** Reconnects a running tunnel of this profile after its server exit changed. */
        fun restartUpdatedExit(c: Context, profile: String) {
            if (active && VpnProfiles.current(c).id == profile) c.startService(Intent(c, LabVpnService::class.java).setAction("research-reconfigure"))
        }

        /** The device's server-exit API, with the profile's update token: GET server-exits, POST select-server-exit. */
        fun fetchUpdate(c: Context, profile: String, op: String, output: File, consent: Boolean, body: String? = null) {
            require(op in setOf("server-exits", "select-server-exit") && (op == "server-exits") == (body == null))
            val identity = VpnIdentity.load(c, profile)
            val http = URL(ServerExitSelection.endpoint(identity)).openConnection() as HttpsURLConnection
            try {
                http.instanceFollowRedirects = false; http.connectTimeout = 15_000; http.readTimeout = 15_000
                http.setRequestProperty("Authorization", "Bearer ${identity.getString("update_token")}")
                if (body != null) {
                    http.requestMethod = "POST"; http.doOutput = true
                    http.setRequestProperty("Content-Type", "application/json")
                    http.outputStream.use { it.write(body.toByteArray()) }
                }
                check(http.responseCode == 200) { "Сервер ответил HTTP ${http.responseCode}" }
                http.inputStream.use { input -> output.outputStream().use { input.copyTo(it) } }
            } finally { http.disconnect() }
        }
    }
}
