package ru.branono.quiclab

import android.content.Context
import org.json.JSONObject

object MdmConfiguration {
    val lock = Any()

    /** Pending enrolment, or a binding that is active and holds the configuration right. */
    fun managed(c: Context): Boolean = MdmStore(c).read().let { it.pendingEnrollment || (it.binding != null && it.active && it.rights.config) }

    fun assertEditable(c: Context) = check(!managed(c)) { "Настройками управляет MDM" }

    /** The MDM generation and a fingerprint of the whole local configuration. */
    fun token(c: Context): Pair<Long, String> = synchronized(lock) {
        MdmStore(c).read().localGeneration to probeHash(MdmConfigurationStore(c).runtime().toString())
    }

    fun snapshotLocal(c: Context): JSONObject = ConfigurationTransfer.snapshot(c, includeSecrets = false)

    fun canUseGroupDependency(c: Context, group: String, member: String): Boolean =
        !managed(c) || MdmGroupCompatibility.allowsDependency(MdmConfigurationStore(c).runtime()!!, group, member)
}
