package ru.branono.quiclab

import android.content.Context
import mobile.TrafficBudget

/** The LTE byte limit for probes; 0 means no limit. */
object VpnBudgetSettings {
    fun limitBytes(c: Context): Long = c.getSharedPreferences("vpn_budget", Context.MODE_PRIVATE).getLong("limit_bytes", 0L)
}

/** The stored switch for using LTE as reserve; off unless set. */
object VpnReserveSettings {
    fun allowed(c: Context, slot: Int, fallback: Boolean): Boolean =
        c.getSharedPreferences("vpn_reserve", Context.MODE_PRIVATE).getBoolean("lte_reserve_$slot", fallback)
}

/** The one traffic budget of the app; what it used is stored at each checkpoint. */
class VpnBudgetRun private constructor(private val c: Context) {
    private var budget: TrafficBudget? = null
    private fun prefs() = c.getSharedPreferences("vpn_budget", Context.MODE_PRIVATE)

    @Synchronized fun acquireControl(limitBytes: Long): TrafficBudget =
        budget ?: TrafficBudget(limitBytes, prefs().getLong("used", 0L)).also { budget = it }

    @Synchronized fun checkpoint() { budget?.let { prefs().edit().putLong("used", it.used).apply() } }

    @Synchronized fun releaseControl() { checkpoint(); budget = null }

    companion object {
        @Volatile private var shared: VpnBudgetRun? = null
        @Synchronized fun sharedForContext(c: Context): VpnBudgetRun = shared ?: VpnBudgetRun(c.applicationContext).also { shared = it }
    }
}
