/*
 * Runs background sync passes from scheduled jobs on a worker thread, using the injected owner
 * factory when one is set and otherwise only while the background mode is "quiet". A shared pass
 * gate keeps passes from overlapping. Each pass gets a Run that holds its session, worker and
 * main-thread timeout. Stop paths close the session and interrupt the worker. A finish step posted
 * to the main thread clears the shared references, reports to the scheduler and submits any owed
 * follow-up.
 */
package ru.branono.quiclab

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

class MdmQuietJob : JobService() {
    private var run: Run? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onStartJob(params: JobParameters): Boolean {
        // Without an injected owner the job only runs in quiet mode.
        if (owner == null && runCatching { MdmBackground.mode(this) != "quiet" }.getOrDefault(true)) {
            return false
        }
        // While another pass holds the gate this returns false and the gate records one follow-up,
        // which the running pass submits when it finishes.
        if (!passes.start()) {
            return false
        }
        val run = Run(params)
        this.run = run
        active = run
        // When MAX_PASS_MS passes, the timeout calls stop(false), so the pass is canceled but
        // jobFinished is still reported.
        handler.postDelayed(run.timeout, MAX_PASS_MS)
        Thread(run::execute, "mdm-quiet").also {
            it.start()
            run.worker = it
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Only a stop for the same job id cancels the pass; returning false asks the scheduler not
        // to reschedule.
        run?.takeIf { it.params.jobId == params.jobId }?.stop(true)
        return false
    }

    override fun onDestroy() {
        run?.stop(true)
        super.onDestroy()
    }

    private inner class Run(val params: JobParameters) {
        val canceled = AtomicBoolean(false)
        @Volatile var session: MdmSession? = null
        @Volatile var systemStopped = false
        var worker: Thread? = null
        val timeout = Runnable { stop(false) }

        fun stop(system: Boolean) {
            // Once set, systemStopped stays true, and it keeps finish from calling jobFinished for
            // a job the scheduler already ended.
            systemStopped = systemStopped || system
            canceled.set(true)
            session?.close()
            worker?.interrupt()
        }

        fun execute() {
            var retry = false
            val finish = Runnable {
                handler.removeCallbacks(timeout)
                // Identity checks let a late-finishing old Run leave a newer Run's references in
                // place.
                if (active === this) {
                    active = null
                }
                if (this@MdmQuietJob.run === this) {
                    this@MdmQuietJob.run = null
                }
                if (!systemStopped) {
                    // retry is set only when no session could be opened, and a canceled pass never
                    // asks for a reschedule.
                    jobFinished(params, retry && !canceled.get())
                }
                // Run the follow-up pass that was requested while this one was busy.
                if (passes.finish()) {
                    runCatching { MdmBackground.configurationSubmitted(applicationContext) }
                        .onFailure { MdmService.setStatus("MDM · повторная синхронизация отложена") }
                }
            }
            fun complete() {
                session?.close()
                handler.post(finish)
            }
            fun pass() {
                val injected = owner
                if (canceled.get()) {
                    return
                }
                // The mode is read again on the worker; if it is no longer quiet, the pass ends
                // without a retry.
                if (injected == null && MdmBackground.mode(this@MdmQuietJob) != "quiet") {
                    return
                }
                val opened = if (injected != null) {
                    injected(applicationContext)
                } else {
                    MdmRuntime.session(applicationContext, true)
                }
                if (opened == null) {
                    retry = true
                    return
                }
                session = opened
                // A stop that came while the session was opening saw a null session, so the
                // session is closed here instead.
                if (canceled.get()) {
                    opened.close()
                    return
                }
                MdmService.setStatus("MDM · тихая синхронизация")
                opened.sync()
            }
            try {
                pass()
            } catch (e: Exception) {
                try {
                    MdmService.setStatus("MDM · синхронизация отложена")
                } catch (failure: Throwable) {
                    complete()
                    throw failure
                }
            } catch (failure: Throwable) {
                complete()
                throw failure
            }
            complete()
        }
    }

    companion object {
        private val passes = MdmQuietPassGate()
        @Volatile private var active: Run? = null
        @Volatile internal var owner: ((Context) -> MdmSession?)? = null

        internal fun busy(): Boolean = active != null

        internal fun cancel() {
            // Drop any owed follow-up pass and stop the pass in progress.
            passes.cancel()
            active?.stop(false)
        }
        // Upper bound for one pass before it is stopped.
        const val MAX_PASS_MS = 90_000L
    }
}
