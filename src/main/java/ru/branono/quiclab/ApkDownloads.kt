/*
 * Tracks a single update-APK download, kept either by OwnedApkDownloads when it reports ownership
 * or by the system DownloadManager under an id stored in private preferences. start checks the
 * offer, keeps an equivalent existing download, and otherwise cancels before handing off. snapshot
 * turns the current download into a State with a user-facing message. prepareInstaller copies a
 * finished download into the cache, checks its size, package, signers and version, and then
 * confirms the stored id has not changed. installerIntent opens that copy, and notifyComplete
 * posts a notification once a matching download stops being active.
 */
package ru.branono.quiclab

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

object ApkDownloads {
    const val NOTIFICATION = 7401

    /**
     * active is true only for pending, paused or running. The default status 0 marks "no
     * download", which notifyComplete ignores.
     */
    data class State(val id: Long = 0, val status: Int = 0, val bytes: Long = 0, val total: Long = -1, val message: String = "", val name: String = "", val code: Int = 0) { val active get() = status in listOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_RUNNING) }
    private fun prefs(c: Context) = c.getSharedPreferences("apk_download", Context.MODE_PRIVATE)
    private fun manager(c: Context) = c.getSystemService(DownloadManager::class.java)
    fun hasDownload(c: Context) = prefs(c).getLong("id", 0) > 0
    @Synchronized fun start(c: Context, offer: ApplicationUpdates.Offer) {
        // An equal version code is accepted, so re-offering the installed version is not rejected
        // here.
        require(offer.code >= BuildConfig.VERSION_CODE) { "Предложенная версия старее установленной" }
        ServiceTransfer.validateMetadata(JSONObject().put("apk_url", offer.url))
        val current = snapshot(c)
        // Same download: known id with the same url and version code
        val same = current.id > 0 && prefs(c).getString("url", "") == offer.url && current.code == offer.code
        // `&&` binds tighter than `||`. A matching download is kept if it already succeeded, or if
        // it is still active under the owned downloader.
        if (same && (current.status == DownloadManager.STATUS_SUCCESSFUL || OwnedApkDownloads.owns(c) && current.active)) return
        // A different active owned download blocks the call instead of being replaced. Other cases
        // fall through to cancel.
        check(!(current.active && !same && OwnedApkDownloads.owns(c))) { "Уже скачивается другое обновление" }
        cancel(c)
        OwnedApkDownloads.start(c, offer)
    }
    /**
     * Stored metadata is read before cancel. Cancelling clears the id, so start no longer sees a
     * "same" successful download and begins again.
     */
    fun retry(c: Context) { val p = prefs(c); val name = p.getString("name", "") ?: ""; val code = p.getInt("code", 0); val url = p.getString("url", "") ?: ""; cancel(c); start(c, ApplicationUpdates.Offer("", "", name, code, url)) }
    @Synchronized fun cancel(c: Context) {
        // For DownloadManager downloads only the id is removed, and commit writes synchronously.
        // url, name and code stay for retry.
        if (OwnedApkDownloads.owns(c)) OwnedApkDownloads.cancel(c)
        else { val id = prefs(c).getLong("id", 0); if (id > 0) manager(c).remove(id); prefs(c).edit().remove("id").commit() }
        dismissNotification(c)
    }
    fun snapshot(c: Context): State {
        if (OwnedApkDownloads.owns(c)) return OwnedApkDownloads.snapshot(c)
        // A missing id gives status 0, so the result is neither active nor reportable.
        val id = prefs(c).getLong("id", 0); if (id == 0L) return State(message = "Загрузка отменена")
        val p = prefs(c); val name = p.getString("name", "") ?: ""; val code = p.getInt("code", 0)
        // If the id is unknown to DownloadManager, a FAILED state is built that keeps the stored
        // name and code.
        manager(c).query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (cursor == null || !cursor.moveToFirst()) return State(id, DownloadManager.STATUS_FAILED, message = "Файл удалён или загрузка недоступна", name = name, code = code)
            fun long(name: String) = cursor.getLong(cursor.getColumnIndexOrThrow(name))
            val status = long(DownloadManager.COLUMN_STATUS).toInt(); val reason = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)).toInt()
            // For failures, reason holds either an ERROR_* constant or an HTTP status. For
            // example, reason 404 becomes "Сервер ответил HTTP 404".
            val message = when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> "APK скачан в «Загрузки»"
                DownloadManager.STATUS_RUNNING -> "Скачиваем обновление…"
                DownloadManager.STATUS_PENDING -> "Ожидаем начало скачивания…"
                DownloadManager.STATUS_PAUSED -> when (reason) {
                    DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Ожидаем сеть"
                    DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Ожидаем Wi-Fi"
                    else -> "Загрузка приостановлена, будет повторена"
                }
                else -> if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) "Недостаточно места" else if (reason in 400..599) "Сервер ответил HTTP $reason" else "Не удалось скачать APK (код $reason)"
            }
            // DownloadManager reports total as -1 while the size is unknown.
            return State(id, status, long(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR), long(DownloadManager.COLUMN_TOTAL_SIZE_BYTES), message, name, code)
        }
    }
    /**
     * Example: with installed 40 and offered 41, an APK of 41 passes, while 42 or 40 fails. Empty
     * signer sets are rejected even when both sides are empty.
     */
    fun validateIdentity(pkg: String, version: Long, signers: Set<String>, installedPkg: String, installedVersion: Long, offeredVersion: Long, installedSigners: Set<String>) = require(pkg == installedPkg) { "Это APK другого приложения" }.also { require(signers.isNotEmpty() && signers == installedSigners) { "Подпись APK не совпадает с установленным приложением" } }
        .let { require(version >= installedVersion && version == offeredVersion) { "Версия скачанного APK не соответствует обновлению. Повторите проверку версий" } }
    fun validateFile(c: Context, file: File, code: Int) {
        // A zero-length file fails here before PackageManager parses it.
        require(file.length() in 1..ApkTransfer.MAX_BYTES) { "Некорректный размер APK" }
        val pm = c.packageManager; val flags = PackageManager.GET_SIGNING_CERTIFICATES
        val apk = requireNotNull(pm.getPackageArchiveInfo(file.absolutePath, flags)) { "Скачанный файл не является APK" }
        val installed = pm.getPackageInfo(c.packageName, flags)
        validateIdentity(apk.packageName, apk.longVersionCode, signersOf(apk), c.packageName, installed.longVersionCode, code.toLong(), signersOf(installed))
    }
    /**
     * Each signing certificate becomes a lowercase SHA-256 hex string. A null signingInfo yields
     * an empty set, which validateIdentity rejects.
     */
    private fun signersOf(p: PackageInfo) = p.signingInfo?.apkContentsSigners?.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b.toInt() and 0xff) } }?.toSet().orEmpty()
    fun prepareInstaller(c: Context): File {
        val state = snapshot(c)
        check(state.status == DownloadManager.STATUS_SUCCESSFUL) { state.message }
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        val dir = File(c.cacheDir, "updates"); check(dir.mkdirs() || dir.isDirectory)
        // Removes earlier copies older than 24 hours (86,400,000 ms), leaving recent ones alone.
        dir.listFiles()?.filter { it.name.startsWith("download-") && it.lastModified() < System.currentTimeMillis() - 24*60*60*1000 }?.forEach { it.delete() }
        // The random suffix gives every call its own file, so repeated preparations never
        // overwrite each other.
        val target = File(dir, "download-${state.id}-${UUID.randomUUID()}.apk")
        // On any failure the partial copy is deleted and the exception is rethrown.
        try {
            val uri = if (OwnedApkDownloads.owns(c)) OwnedApkDownloads.uri(c) else manager(c).getUriForDownloadedFile(state.id)
            requireNotNull(uri) { "APK больше не доступен" }
            // The byte count is checked before each chunk is written, so the copy stops as soon as
            // it would pass MAX_BYTES.
            requireNotNull(c.contentResolver.openInputStream(uri)).use { input -> FileOutputStream(target).use { output -> var copied = 0L; val buffer = ByteArray(64 * 1024); while (true) { val n = input.read(buffer); if (n < 0) break; copied += n; require(copied <= ApkTransfer.MAX_BYTES) { "APK превышает допустимый размер" }; output.write(buffer, 0, n) } } }
            validateFile(c, target, state.code)
            // If the download was cancelled or restarted during the copy and validation, the
            // stored id differs and the copy is discarded.
            check(prefs(c).getLong("id", 0) == state.id) { "Загрузка изменилась, повторите установку" }
            return target
        } catch (e: Exception) { target.delete(); throw e }
    }
    /**
     * The read grant lets the installer open the content URI served under the
     * "<package>.diagnostics" authority.
     */
    fun installerIntent(c: Context, file: File) = Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(c, "${c.packageName}.diagnostics", file), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    fun dismissNotification(c: Context) { c.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION) }
    fun notifyComplete(c: Context, id: Long) {
        // Stale ids, downloads still in progress and the empty state all produce no notification.
        val state = snapshot(c); if (state.id != id || state.active || state.status == 0) return
        val manager = c.getSystemService(NotificationManager::class.java); manager.createNotificationChannel(NotificationChannel("apk_updates", "Обновления приложения", NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(c, ApkUpdateActivity::class.java).putExtra("install", state.status == DownloadManager.STATUS_SUCCESSFUL)
        // FLAG_UPDATE_CURRENT refreshes the "install" extra on the existing PendingIntent with the
        // same request code.
        val pending = PendingIntent.getActivity(c, NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(c, "apk_updates").setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(if (state.status == DownloadManager.STATUS_SUCCESSFUL) "Обновление скачано · Установить" else "Ошибка скачивания обновления").setContentText("QUIC Lab ${state.name}: ${state.message}").setContentIntent(pending).setAutoCancel(true).build()
        // Failures from notify are swallowed so that completion handling itself does not throw.
        runCatching { manager.notify(NOTIFICATION, n) }
    }
}
