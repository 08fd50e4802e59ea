/*
 * Tracks how many activities are started in order to mark the app visible or hidden, and restores
 * runtime state at startup. After onCreate, diagnostics are initialised, configuration recovery is
 * attempted, and then runtime and process state are restored, in that order.
 */
package ru.branono.quiclab

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class QuicLabApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            private var started = 0
            override fun onActivityStarted(activity: Activity) {
                started++
                MdmBackground.visible = true
                // Fires each time the count goes from zero to one, so returning to the foreground
                // restores with the flag set.
                if (started == 1) MdmRuntime.restore(this@QuicLabApplication, true)
            }
            override fun onActivityStopped(activity: Activity) {
                // The clamp keeps the counter from going negative if stops outnumber starts.
                started = (started - 1).coerceAtLeast(0)
                MdmBackground.visible = started > 0
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Restoration runs on the main looper after onCreate returns.
        Handler(Looper.getMainLooper()).post {
            Diagnostics.init(this@QuicLabApplication)
            // Recovery failures are swallowed so that the two restores after it still run.
            runCatching { LocalConfigurationApply.recover(this@QuicLabApplication) }
            MdmRuntime.restore(this@QuicLabApplication)
            VpnProcessRecovery.restore(this@QuicLabApplication)
        }
    }
}
