package ru.branono.quiclab

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent

/** The continuous mode: a foreground service that syncs with the MDM server while it runs. */
class MdmService : Service() {
    private var worker: Thread? = null

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        startForeground(NOTIFICATION, notification())
        foregroundReady = true
        if (worker?.isAlive != true) worker = Thread({
            while (!Thread.currentThread().isInterrupted) {
                runCatching { MdmRuntime.session(this, false)?.let { session -> try { setStatus("MDM · синхронизация"); session.sync(); setStatus("MDM · подключено") } finally { session.close() } } }
                    .onFailure { setStatus("MDM · синхронизация отложена") }
                try { Thread.sleep(PERIOD_MS) } catch (_: InterruptedException) { break }
            }
        }, "mdm-continuous").also { it.start() }
        return START_STICKY
    }

    override fun onDestroy() {
        foregroundReady = false
        worker?.interrupt()
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("mdm", "MDM", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, "mdm").setSmallIcon(android.R.drawable.stat_sys_upload_done).setContentTitle("QUIC Lab · MDM")
            .setContentText(status).setOngoing(true).setOnlyAlertOnce(true).build()
    }

    companion object {
        private const val NOTIFICATION = 7403
        private const val PERIOD_MS = 60_000L
        @Volatile var foregroundReady = false
        @Volatile private var instance: MdmService? = null
        @Volatile private var status = "MDM"

        fun start(c: Context) { c.startForegroundService(Intent(c, MdmService::class.java)) }
        fun stop(c: Context) { c.stopService(Intent(c, MdmService::class.java)) }

        /** The text of the service's notification. */
        fun setStatus(text: String) {
            status = text
            instance?.let { it.getSystemService(NotificationManager::class.java).notify(NOTIFICATION, it.notification()) }
        }
    }
}
