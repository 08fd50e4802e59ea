package ru.branono.quiclab

import android.content.Context
import android.content.Intent
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

/**
 * Applies a reviewed plan under MdmConfiguration.lock. The next runtime is journaled before it is
 * written, so recover() can finish an apply that a killed process left half done.
 */
object LocalConfigurationApply {
    private fun journal(c: Context) = AtomicFile(File(c.filesDir, "configuration-apply.json"))

    /** The VPN side effect of a local apply; without a running tunnel there is nothing to reconnect. */
    internal fun reconnect(c: Context) = MdmVpnPort {
        if (LabVpnService.active) c.startService(Intent(c, LabVpnService::class.java).setAction("research-reconfigure"))
    }

    fun apply(c: Context, plan: TransferPreview, check: () -> Unit = {}) = apply(c, plan, reconnect(c), check)

    fun apply(c: Context, plan: TransferPreview, vpn: MdmVpnPort, check: () -> Unit = {}) {
        synchronized(MdmConfiguration.lock) {
            check(plan.expectedFingerprint == MdmConfiguration.token(c)) { "Настройки изменились после просмотра" }
            check()
            val store = MdmConfigurationStore(c)
            val next = store.fromDocument(JSONObject(plan.after), store.runtime()!!)
            plan.subscriptions?.let { next.put("subscriptions", JSONObject(it)) }
            val file = journal(c)
            val stream = file.startWrite()
            try { stream.write(next.toString().toByteArray()); file.finishWrite(stream) } catch (e: Exception) { file.failWrite(stream); throw e }
            store.write(next)
            file.delete()
        }
        Diagnostics.event("config", JSONObject().put("event", "applied").put("changes", plan.changes.joinToString(",")))
        vpn.reconnect()
    }

    fun recover(c: Context) = synchronized(MdmConfiguration.lock) {
        val file = journal(c)
        val next = try { JSONObject(file.readFully().toString(Charsets.UTF_8)) } catch (_: FileNotFoundException) { return } catch (e: Exception) { file.delete(); return }
        MdmConfigurationStore(c).write(next)
        file.delete()
        Diagnostics.event("config", JSONObject().put("event", "apply_recovered"))
    }
}
