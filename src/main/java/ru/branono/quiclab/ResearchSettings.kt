/*
 * Decides from stored MDM state whether the research feature and its direct-traffic scope are
 * permitted, and notifies registered listeners when the standalone setting changes. The Context
 * overloads read MdmStore and fall back to false or a default ResearchScope on any exception,
 * while the MdmState overloads hold the rules. Listeners live in a copy-on-write set, so changed()
 * can iterate while others register or close.
 */
package ru.branono.quiclab

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

object ResearchSettings {
    const val explanation =
        "Передача серверу идентичности приложений, сведений об их соединениях и DNS. " +
            "Разрешение также охватывает полный серверный захват собственного QUIC/HTTPS-туннеля устройства. " +
            "Прямой трафик требует дополнительного разрешения и выбора охвата. Расширенный анализ при " +
            "AWG/VLESS пока недоступен."
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    fun allowed(context: Context): Boolean =
        runCatching { allowed(MdmStore(context).read()) }.getOrDefault(false)

    /**
     * Pending cleanup or enrollment denies outright; with a binding, both active and the research
     * right are needed; otherwise the standalone flag decides.
     */
    internal fun allowed(state: MdmState): Boolean =
        if (state.cleanupPending || state.pendingEnrollment) false
        else if (state.binding != null) state.active && state.rights.research
        else state.standaloneResearch

    /**
     * Direct traffic needs the research permission plus the direct flag from the same source,
     * binding rights or standalone.
     */
    internal fun directAllowed(state: MdmState): Boolean =
        allowed(state) && (if (state.binding != null) state.rights.researchDirect
        else state.standaloneResearchDirect)

    /**
     * Without direct permission the stored scope is narrowed with vpnOnly().
     */
    internal fun effectiveScope(state: MdmState): ResearchScope =
        if (directAllowed(state)) {
            state.researchScope
        } else state.researchScope.vpnOnly()

    // True only when every active profile uses the QUIC or HTTPS transport.
    fun supported(context: Context): Boolean = runCatching {
        val ids = if (VpnProfiles.multiple(context)) VpnProfiles.enabled(context)
        else setOf(VpnProfiles.current(context).id)
        // An empty id set yields false, and a profile with no stored transport counts as quic.
        ids.isNotEmpty() && ids.all { id ->
            VpnProfiles.preferences(context, id).getString(
                "transport",
                "quic",
            ) in setOf("quic", "https")
        }
    }.getOrDefault(false)

    fun effectiveScope(context: Context): ResearchScope = runCatching {
        val state = MdmStore(context).read()
        val scope = effectiveScope(state)
        // An unsupported transport also narrows the scope, so the full scope needs both direct
        // permission and support.
        if (supported(context)) scope else scope.vpnOnly()
    }.getOrDefault(ResearchScope())

    fun setStandalone(context: Context, enabled: Boolean) {
        MdmStore(context).setStandaloneResearch(enabled)
        changed()
    }

    internal fun changed() {
        // Each listener's exception is swallowed, so one failing listener does not stop the rest.
        for (listener in listeners) runCatching { listener() }
    }

    // Registers the listener and delivers the current state at once.
    fun observeCurrent(listener: () -> Unit): AutoCloseable {
        // The guard serializes deliveries and keeps the listener from running after close.
        val guard = Any()
        var closed = false
        val serial: () -> Unit = {
            synchronized(guard) {
                if (!closed) listener()
            }
        }
        listeners += serial
        // If the first delivery throws, the registration is undone before rethrowing, because the
        // caller never receives a handle to close it.
        try {
            serial()
        } catch (error: Exception) {
            listeners -= serial
            throw error
        }
        return AutoCloseable {
            synchronized(guard) {
                closed = true
                listeners -= serial
            }
        }
    }

    /**
     * Unlike observeCurrent, this makes no initial call and has no guard, and adding the same
     * lambda twice registers it once because the set drops duplicates.
     */
    fun observe(listener: () -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }
}
