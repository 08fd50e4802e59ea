/*
 * Picks one of three MDM background modes, "off", "quiet" or "continuous", and applies it through
 * JobScheduler jobs and service start and stop calls. mode(Context) combines the stored MdmState,
 * the saved quiet preference and whether LabVpnService is active. reconcile(Context) wraps the
 * scheduler and the services in an MdmBackgroundPort and hands it to the mode-only reconcile.
 * Quiet mode uses a persisted two-hour periodic job plus rate-limited one-shot jobs, and
 * continuous mode cancels both. lastKick persists across calls and is written only under this
 * object's monitor.
 */
package ru.branono.quiclab

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

object MdmBackground {
    const val SERVER_FLAG = "server_mdm_quiet_v1"
    const val CAPABILITY = "mdm_quiet_v1"
    @Volatile var visible = false
    /**
     * Fixed job IDs shared by schedule, getPendingJob and cancel, so cancelling one job leaves the
     * other in place.
     */
    private const val IMMEDIATE = 1364018178
    private const val PERIODIC = 1364018177
    /**
     * MIN_VALUE means no one-shot job has been scheduled yet. It is updated only after a
     * successful schedule.
     */
    private var lastKick = Long.MIN_VALUE
    /**
     * In quiet mode this schedules the one-shot job directly, skipping the busy check and the
     * one-minute limit, and check throws if scheduling fails. Any other mode reconciles as if in
     * the foreground.
     */
    fun configurationSubmitted(c: Context) { val quiet = mode(c) == "quiet"; if (quiet) check(c.getSystemService(JobScheduler::class.java).schedule(job(c, false)) == JobScheduler.RESULT_SUCCESS) else reconcile(c, true) }

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("mdm-background", Context.MODE_PRIVATE)
    fun quiet(c: Context) = prefs(c).getBoolean("quiet", false)
    /**
     * commit writes synchronously, and check throws if the write fails.
     */
    fun setQuiet(c: Context, value: Boolean) { check(prefs(c).edit().putBoolean("quiet", value).commit()) }

    /**
     * The branches are tested in order, so an inactive state, a pending cleanup or a missing
     * binding gives "off" whatever quiet says. For example, quiet=true with the VPN running gives
     * "continuous".
     */
    fun mode(state: MdmState, quiet: Boolean, vpnActive: Boolean) = when {
        !state.active || state.cleanupPending || state.binding == null -> "off"
        quiet && !vpnActive -> "quiet"
        else -> "continuous"
    }

    fun mode(c: Context) = mode(MdmStore(c).read(), quiet(c), LabVpnService.active)
    /**
     * Example: wanted=true, fine=true, background=false and visible=true gives true. With
     * visible=false as well, it gives false.
     */
    fun canSample(wanted: Boolean, fine: Boolean, background: Boolean, visible: Boolean) = wanted && fine && (background || visible)

    /**
     * Both jobs need a network of any type. The periodic job repeats every 2 h and survives
     * reboot, and the one-shot job waits at least 1000 ms.
     */
    fun job(c: Context, periodic: Boolean): JobInfo = JobInfo.Builder(if (periodic) PERIODIC else IMMEDIATE, ComponentName(c, MdmQuietJob::class.java)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).apply {
        if (periodic) setPeriodic(2 * 60 * 60 * 1000L).setPersisted(true) else setMinimumLatency(1000)
    }.build()

    fun reconcile(mode: String, foreground: Boolean, port: MdmBackgroundPort) {
        // Quiet stops both services before ensuring the periodic job. An immediate sync is
        // requested only when the caller passed foreground.
        if (mode == "quiet") { port.stopContinuous(); port.stopCollector(); port.periodic(); if (foreground) port.immediate() }
        else if (mode == "continuous") { port.cancelJobs(); port.cancelQuiet(); port.startContinuous() }
        else { port.cancelJobs(); port.cancelQuiet(); port.stopContinuous(); port.stopCollector() }
    }

    fun reconcile(c: Context, foreground: Boolean = false) {
        val scheduler = c.getSystemService(JobScheduler::class.java); val mode = mode(c)
        reconcile(mode, foreground, object : MdmBackgroundPort {
            // Schedules the periodic job only when none is pending, so repeated reconciles do not
            // reschedule it.
            override fun periodic() { if (scheduler.getPendingJob(PERIODIC) == null) check(scheduler.schedule(job(c, true)) == JobScheduler.RESULT_SUCCESS) }
            // Skipped while a quiet sync runs, one is pending, or the last kick was less than a minute ago.
            override fun immediate() { synchronized(MdmBackground) { val now = SystemClock.elapsedRealtime(); if (!MdmQuietJob.busy() && scheduler.getPendingJob(IMMEDIATE) == null && (lastKick == Long.MIN_VALUE || now - lastKick >= 60_000)) { if (scheduler.schedule(job(c, false)) == JobScheduler.RESULT_SUCCESS) lastKick = now } } }
            override fun cancelJobs() { scheduler.cancel(PERIODIC); scheduler.cancel(IMMEDIATE) }
            override fun cancelQuiet() = MdmQuietJob.cancel()
            override fun startContinuous() = MdmService.start(c)
            override fun stopContinuous() = MdmService.stop(c)
            override fun stopCollector() = MdmTelemetryService.stop(c)
        })
        // The status text is set only after the quiet-mode port calls have run.
        if (mode == "quiet") MdmService.setStatus("MDM · тихий режим · ожидание синхронизации")
    }
}
