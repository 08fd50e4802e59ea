/*
 * Runs one temporary web-editor session that pairs the device with a remote editor endpoint,
 * reports the local configuration, polls for a pending document, applies it and acknowledges the
 * result. A Session keeps the pairing state: the secret starts as the invitation token and becomes
 * the device token after pairing, generation counts reported snapshots, and last holds the last
 * reported text. Every request first re-checks authority: the session is open, the lease is valid,
 * configuration is editable and the management token has not changed since the session was
 * created. The object holds at most one current session plus a user-facing status string; start
 * launches a foreground service and stop closes the session.
 */
package ru.branono.quiclab

import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

object TemporaryEditorRuntime {
    class Session(
        private val c: Context,
        val invitation: TemporaryEditorInvitation,
        private val exchange: ((String, JSONObject) -> JSONObject)? = null,
        private val vpn: MdmVpnPort? = null,
    ) {
        val lease = TemporaryEditorLease(invitation.minutes)
        private var transport: MdmTransport? = null
        private val closed = AtomicBoolean(false)
        /**
         * Captured once at construction, so any later change to the management token makes
         * checkAuthority fail for the rest of the session.
         */
        private val managementGeneration = MdmConfiguration.token(c).first

        fun valid(): Boolean =
            !closed.get() && lease.valid()

        fun checkAuthority() {
            check(valid()) { "Check failed." }
            MdmConfiguration.assertEditable(c)
            check(MdmConfiguration.token(c).first == managementGeneration) { "Check failed." }
        }

        private var paired = false
        /**
         * MdmTransport reads the secret through a lambda, so requests made after pairing send the
         * device token instead of the invitation token.
         */
        private var secret = invitation.token
        private var generation = 0L
        private var last = ""
        private var ack: JSONObject? = null
        private val requestLock = Any()
        /**
         * Taking the snapshot under MdmConfiguration.lock after the authority check lets its text
         * be compared with last as a change detector.
         */
        private fun report(): String =
            synchronized(MdmConfiguration.lock) {
                checkAuthority()
                MdmConfiguration.snapshotLocal(c).toString()
            }

        private fun request(op: String, body: JSONObject): JSONObject {
            checkAuthority()
            // When an exchange function is supplied it replaces the network path entirely; sync
            // then sends no inventory and close sends no revoke.
            exchange?.let { return it(op, body) }
            val t = MdmTransport(c) { secret }
            // The transport is registered under requestLock after re-checking validity, so close
            // either sees it and closes it or has already made this check fail.
            synchronized(requestLock) {
                check(valid()) { "Check failed." }
                transport = t
            }
            try {
                return JSONObject(t.postEditor(invitation.endpoint, op, body.toString()))
            } finally {
                t.close()
                synchronized(requestLock) {
                    // The identity check ensures a request only clears the transport it registered
                    // itself.
                    if (transport === t) transport = null
                }
            }
        }

        private fun inventory(): JSONObject {
            val pm = c.packageManager
            val entries = JSONArray()
            // The pattern needs at least one dotted segment, so "com.example" matches and
            // "android" does not.
            val packageName = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")
            // Excludes this app's own package, sorts by name and caps the list at 2048 entries;
            // the result is therefore flagged as not complete.
            pm.getInstalledApplications(0)
                .filter { it.packageName != c.packageName && packageName.matches(it.packageName) }
                .sortedBy { it.packageName }
                .take(2048)
                .forEach {
                    // Control characters are removed and the label is cut to 256 characters; if
                    // nothing is left, the package name is used instead.
                    val label = it.loadLabel(pm).toString()
                        .filterNot { ch -> ch.isISOControl() }.take(256)
                        .ifEmpty { it.packageName }
                    entries.put(JSONObject().put("packageId", it.packageName).put("label", label))
                }
            return JSONObject().put("complete", false).put("entries", entries)
        }

        private fun body(): JSONObject =
            JSONObject().put("id", invitation.id)

        fun sync() {
            checkAuthority()
            // The first call only pairs, sending generation 0 with the current snapshot, and
            // returns without polling.
            if (!paired) {
                last = report()
                val body = body().put("generation", generation)
                    .put("configuration", JSONObject(last))
                if (exchange == null) body.put("inventory", inventory())
                secret = request("pair", body).getString("deviceToken")
                // The device token must be exactly 64 lowercase hex characters, otherwise the
                // check throws and paired stays false.
                check(secret.matches(Regex("[0-9a-f]{64}"))) { "Check failed." }
                paired = true
                status = "WEB-редактор подключён"
                return
            }
            // An acknowledgement built by an earlier sync whose send failed is resent before
            // anything else.
            ack?.let { request("ack", it); ack = null }
            report().also {
                // Generation advances only when the snapshot text changes; for example, 3 becomes
                // 4 and the new configuration is reported.
                if (it != last) {
                    generation += 1
                    val body = body().put("generation", generation)
                        .put("configuration", JSONObject(it))
                    request("report", body)
                    last = it
                }
            }
            val pending = request("poll", body()).optJSONObject("pending") ?: return
            val revision = pending.getLong("revision")
            val status =
                if (pending.getLong("baseGeneration") != generation) "error"
                else try {
                    val document = pending.getJSONObject("document").toString()
                    Mobile.validateMDMConfiguration(document)
                    MdmApplyCoordinator.onMain {
                        checkAuthority()
                        synchronized(MdmConfiguration.lock) {
                            // If the local settings changed after the last report, this throws and
                            // the pending revision is acknowledged as an error.
                            check(report() == last) { "Локальные настройки изменились" }
                            val existing = ConfigurationTransfer.snapshot(c, true).toString()
                            // Maps each stored profile id to its identity object so incoming
                            // profiles can reuse identities they do not carry themselves.
                            val hidden = JSONObject(existing).getJSONArray("profiles").let { existing ->
                                (0 until existing.length()).associate {
                                    val item = existing.getJSONObject(it)
                                    item.getString("id") to item.optJSONObject("identity")
                                }
                            }
                            val incoming = JSONObject(document)
                            val profiles = incoming.getJSONArray("profiles").let { array ->
                                (0 until array.length()).map(array::getJSONObject)
                            }
                            // Profiles sent without an identity keep the one already stored on the device
                            profiles.filterNot {
                                it.has("identity") || it.optBoolean("removeIdentity")
                            }.forEach { profile -> hidden[profile.getString("id")]?.let { profile.put("identity", it) } }
                            // Collects the ids of profiles that lack credentials for their
                            // transport: "vless" needs vless_uri, "awg" needs awg_config, and any
                            // other transport, including the default "quic", needs both key and
                            // certificate.
                            val ignored = profiles.mapNotNull { profile ->
                                val settings = profile.getJSONObject("settings")
                                val transport = settings.optString("transport", "quic")
                                val identity = profile.optJSONObject("identity")
                                val ready = when (transport) {
                                    "vless" -> identity?.has("vless_uri") == true
                                    "awg" -> identity?.has("awg_config") == true
                                    else -> identity != null && identity.has("key") && identity.has("certificate")
                                }
                                if (ready) null else profile.getString("id")
                            }
                            // Ignored ids are dropped from the enabled list; for example, enabled
                            // [a, b] with b ignored becomes [a].
                            val enabled = incoming.getJSONArray("enabledProfileIds")
                            val remaining = (0 until enabled.length())
                                .map { enabled.getString(it) }
                                .filterNot { it in ignored }
                            val plan = TransferPreview(
                                incoming.put("enabledProfileIds", JSONArray(remaining)).toString(),
                                existing,
                                MdmConfiguration.token(c),
                                emptyList(),
                                ignored,
                                "WEB-редактор",
                            )
                            if (vpn == null) {
                                // checkAuthority is passed as a callback, so apply can re-check
                                // authority while it runs.
                                LocalConfigurationApply.apply(c, plan) { checkAuthority() }
                            } else {
                                LocalConfigurationApply.apply(c, plan, vpn) { checkAuthority() }
                            }
                        }
                    }
                    "applied"
                } catch (_: Exception) { TemporaryEditorRuntime.status = "Не удалось применить настройки. Проверьте конфиг, права и приложения."; "error" }
            checkAuthority()
            last = report()
            generation += 1
            // The acknowledgement is stored before it is sent, so if the send throws, the next
            // sync resends it.
            ack = body().put("revision", revision).put("generation", generation)
                .put("configuration", JSONObject(last)).put("status", status)
            request("ack", ack!!)
            ack = null
            if (status == "applied") TemporaryEditorRuntime.status = "Настройки применены"
        }

        fun close() {
            // compareAndSet makes close run only once, even when it is called repeatedly or from
            // several threads.
            if (!closed.compareAndSet(false, true)) return
            lease.revoke()
            // Closes whatever transport a request is using at this moment.
            synchronized(requestLock) { transport?.close() }
            if (paired && exchange == null) {
                val credential = secret
                // Revoke runs on a background thread with a copy of the credential, because secret
                // is cleared right after; runCatching swallows any failure.
                Thread {
                    runCatching {
                        MdmTransport(c) { credential }.use {
                            it.postEditor(invitation.endpoint, "revoke", body().toString())
                        }
                    }
                }.start()
            }
            secret = ""
        }
    }

    @Volatile
    var current: Session? = null; private set
    @Volatile
    var status = "Редактор выключен"; private set
    fun start(c: Context, invitation: TemporaryEditorInvitation) {
        // Only one session may exist at a time, and editing must be allowed before one is created.
        check(current == null) { "Сначала завершите текущую сессию" }
        MdmConfiguration.assertEditable(c)
        val s = Session(c.applicationContext, invitation)
        current = s
        status = "Подключаем редактор…"
        // If the foreground service cannot start, the new session is closed and cleared before the
        // error is rethrown.
        try {
            c.startForegroundService(Intent(c, TemporaryEditorService::class.java))
        } catch (error: Exception) {
            s.close()
            current = null
            throw error
        }
    }
    fun stop() {
        current?.close(); current = null; status = "Доступ завершён"
    }
}
