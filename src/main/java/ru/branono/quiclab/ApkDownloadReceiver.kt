/*
 * On a download manager completion broadcast, passes the download id (-1 if the extra is absent)
 * to ApkDownloads.notifyComplete on a separate thread, keeping the broadcast open through goAsync
 * until that call returns or fails.
 */
package ru.branono.quiclab

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ApkDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        val pending = goAsync()
        Thread({
            runCatching { ApkDownloads.notifyComplete(c, id) }
            pending.finish()
        }, "apk-complete").start()
    }
}
