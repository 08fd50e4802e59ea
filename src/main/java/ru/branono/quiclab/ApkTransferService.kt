/*
 * Foreground service that runs one OwnedApkDownloads transfer per download id on a worker thread
 * and refreshes notification 7402 with progress while that download stays active. Each start first
 * enters the foreground. It then either stops at once for an absent or inactive id, or starts a
 * worker whose finally block stops the service with the latest start id recorded for that worker.
 */
package ru.branono.quiclab

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import java.util.concurrent.atomic.AtomicInteger

class ApkTransferService : Service() {
    private var worker: Thread? = null
    private var workerId = 0L
    private var workerStart = AtomicInteger()

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getLongExtra("id", 0L) ?: 0L
        // Entered before any check, so even a start that stops at once has posted its foreground
        // notification.
        startForeground(7402, notification(0, -1))
        if (id == 0L || !OwnedApkDownloads.active(this, id)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A repeated start for the same id while its worker runs starts nothing; the worker stops
        // with its start id instead.
        if (workerId == id && worker?.isAlive == true) { workerStart.set(startId); return START_NOT_STICKY }
        workerId = id
        // A fresh counter for each worker keeps an older worker from picking up start ids meant
        // for a newer download.
        val start = AtomicInteger(startId).also { workerStart = it }
        worker = Thread({
            try {
                OwnedApkDownloads.transfer(applicationContext, id) { downloaded, total ->
                    if (OwnedApkDownloads.active(this, id))
                        getSystemService(NotificationManager::class.java).notify(7402, notification(downloaded, total))
                }
            } finally {
                // Stops only if no newer start arrived since the last one for this download.
                stopSelfResult(start.get())
            }
        }, "apk-download").also { it.start() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Passes the last worker's id, or 0 if no worker ever started.
        OwnedApkDownloads.finished(workerId)
        super.onDestroy()
    }

    private fun notification(downloaded: Long, total: Long): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("apk_transfer", "Скачивание обновления", NotificationManager.IMPORTANCE_LOW)
        )
        val pi = PendingIntent.getActivity(
            this, 7402, Intent(this, ApkUpdateActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, "apk_transfer")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("QUIC Lab · Скачивание обновления")
            .setContentText(if (total > 0) "${downloaded * 100 / total}%" else "Подключаемся к серверу…")
            .setProgress(100, if (total > 0) (downloaded * 100 / total).toInt() else 0, total <= 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .build()
    }
}
