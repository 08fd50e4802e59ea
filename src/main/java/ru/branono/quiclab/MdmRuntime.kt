package ru.branono.quiclab

import android.app.ActivityManager
import android.content.Context
import java.time.Instant
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

object MdmRuntime {
    private val gate = MdmSessionGate()

    /** At most one session at a time, and only while a binding is active. */
    fun session(c: Context, quiet: Boolean): MdmSession? = gate.open {
        val state = MdmStore(c).read()
        if (state.active && !state.cleanupPending && state.binding != null) Pass(c.applicationContext, quiet) else null
    }

    fun restore(c: Context, foreground: Boolean = false) = MdmBackground.reconcile(c, foreground)

    private class Pass(private val c: Context, private val quiet: Boolean) : MdmSession {
        private val store = MdmStore(c)
        private val transport = MdmTransport(c, store::secret)
        @Volatile private var closed = false
        override val isActive get() = !closed

        /**
         * Sends state, capabilities, events, the configuration and the probe report; stores the
         * returned flags and rights, runs the returned probe commands and applies a newer
         * configuration revision.
         */
        override fun sync() {
            val state = store.read(); val binding = state.binding ?: return
            val document = store.document()
            val events = document.optJSONArray("events") ?: JSONArray()
            val out = JSONObject().put("version", 1).put("bindingId", binding.id).put("epoch", binding.epoch)
                .put("generation", state.localGeneration).put("quiet", quiet).put("configRevision", document.optLong("configRevision"))
                .put("capabilities", JSONArray(listOf(MdmBackground.CAPABILITY, MdmGroupCompatibility.CAPABILITY, MdmProbeProtocol.CAPABILITY, MdmProbeReport.CAPABILITY, "vless_probe_v1")))
                .put("events", events)
            if (state.rights.config) MdmGroupCompatibility.forServer(MdmConfiguration.snapshotLocal(c), document.optBoolean(MdmGroupCompatibility.SERVER_FLAG))?.let { out.put("configuration", it) }
            MdmProbeControl.report(c, state, out)
            val response = JSONObject(transport.post(binding, "sync", out.toString()))
            store.edit { root ->
                val flags = response.optJSONObject("flags") ?: JSONObject()
                root.keys().asSequence().toList().filter { it.startsWith("server_") }.forEach(root::remove)
                flags.keys().forEach { if (it.startsWith("server_")) root.put(it, flags.getBoolean(it)) }
                response.optJSONObject("rights")?.let { root.put("rights", MdmRights.parse(it).json()) }
                val left = root.optJSONArray("events") ?: JSONArray()
                root.put("events", JSONArray((events.length() until left.length()).map(left::get)))
            }
            val commands = response.optJSONArray("commands") ?: JSONArray()
            for (i in 0 until commands.length()) {
                if (closed) return
                runCatching { MdmProbeControl.execute(c, store.read(), MdmCommand.parse(commands.getJSONObject(i)), Instant.now(), allowStart = !c.getSystemService(ActivityManager::class.java).isBackgroundRestricted) }
            }
            response.optJSONObject("configuration")?.let(::apply)
        }

        private fun apply(revision: JSONObject) = synchronized(MdmConfiguration.lock) {
            val configuration = MdmConfigurationStore(c)
            val previous = configuration.runtime()!!
            val before = MdmConfigurationStore.document(previous, true)
            val desired = MdmGroupCompatibility.incoming(MdmConfigRevision(revision.getJSONObject("document"), revision.optString("mode", "current")),
                before, store.document().optBoolean(MdmGroupCompatibility.SERVER_FLAG))
            Mobile.validateMDMConfiguration(desired.document.toString())
            // The VPN reconnects only once the carried profile selection is written too.
            LocalConfigurationApply.apply(c, TransferPreview(desired.document.toString(), before.toString(), MdmConfiguration.token(c), listOf("MDM"), emptyList(), "MDM"), MdmVpnPort {})
            val next = configuration.runtime()!!
            MdmProfileSelection.carry(desired.document, previous, next)
            configuration.write(next)
            store.edit { it.put("configRevision", revision.getLong("revision")) }
            MdmVpnControl.event(c, "config_applied", revision.getLong("revision").toString())
            LocalConfigurationApply.reconnect(c).reconnect()
        }

        override fun pause() {
            store.edit { it.put("active", false) }
            MdmVpnControl.event(c, "paused", "ok")
        }

        override fun close() { closed = true; transport.close() }
    }
}
