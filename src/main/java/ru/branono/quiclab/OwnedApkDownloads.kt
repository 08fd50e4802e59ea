/*
 * Tracks a single app APK download in a private preferences file, using DownloadManager status
 * codes for its state. start commits fresh state and sets the in-memory activeId, then launches a
 * foreground service, whose worker is expected to call transfer with the same id. transfer
 * downloads to a cache file, validates it, copies it into a pending MediaStore Downloads entry and
 * then makes that entry visible. Ownership needs both the stored id and activeId to match. A
 * cancel, a newer start or a process restart (activeId back to 0) therefore makes later updates
 * fail and the transfer abort.
 */
package ru.branono.quiclab

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import java.io.File

// Keeps the state of the app's own APK download in shared preferences, with DownloadManager's
// status codes.
internal object OwnedApkDownloads {
    // Id of the download owned by this process; 0 when none.
    @Volatile private var activeId = 0L
    private fun prefs(c: Context) = c.getSharedPreferences("apk_download", Context.MODE_PRIVATE)

    // Whether the stored download was started by this app.
    fun owns(c: Context) = prefs(c).getBoolean("owned", false)

    /**
     * The stored id survives process death but activeId does not, so after a restart no download
     * counts as active.
     */
    fun active(c: Context, id: Long) = activeId == id && prefs(c).getLong("id", 0L) == id

    fun uri(c: Context): Uri? = prefs(c).getString("uri", null)?.let { Uri.parse(it) }

    fun file(c: Context, id: Long): File = File(c.cacheDir, "apk-transfer-$id.part")

    // Writes state only while this process still owns the download with this id.
    @Synchronized fun update(c: Context, id: Long, status: Int, bytes: Long, total: Long, message: String) = prefs(c).let {
        // Returns false when ownership is lost or commit fails; transfer treats false as
        // cancellation.
        it.getLong("id", 0L) == id && active(c, id) &&
            it.edit().putInt("status", status).putLong("bytes", bytes).putLong("total", total)
                .putString("message", message).commit()
    }

    @Synchronized fun start(c: Context, offer: ApplicationUpdates.Offer) {
        val p = prefs(c)
        val previous = p.getLong("id", 0L)
        // Ids strictly increase even if the clock moves back: stored 1000 with a clock reading of
        // 900 gives 1001.
        val id = System.currentTimeMillis().coerceAtLeast(previous + 1)
        // clear drops every field of the previous download, such as its uri and bytes. If the
        // commit fails, start throws before claiming ownership.
        check(p.edit().clear().putBoolean("owned", true).putLong("id", id)
            .putString("url", offer.url).putString("name", offer.filename)
            .putInt("code", offer.code).putInt("status", DownloadManager.STATUS_PENDING).putLong("total", -1)
            .putString("message", "Начинаем скачивание…").commit()) { "Не удалось сохранить загрузку" }
        // Set only after the new state is committed, so active never matches a half-written
        // record.
        activeId = id
        try {
            c.startForegroundService(Intent(c, ApkTransferService::class.java).putExtra("id", id))
        } catch (error: Exception) {
            // This runs while activeId still equals id, so the failure is actually stored before
            // ownership is released.
            update(c, id, DownloadManager.STATUS_FAILED, 0, -1, "Не удалось запустить загрузку: ${error.message}")
            activeId = 0
            throw error
        }
    }

    // A scheduled or running download that this process does not own is reported as interrupted.
    @Synchronized fun snapshot(c: Context): ApkDownloads.State {
        val p = prefs(c)
        val id = p.getLong("id", 0L)
        val rawStatus = p.getInt("status", 0)
        // The interrupted status is written back, so later reads report it as failed as well.
        val status = if (id > 0 && rawStatus in setOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING) &&
            activeId != id) DownloadManager.STATUS_FAILED.also { value ->
                p.edit().putInt("status", value)
                    .putString("message", "Загрузка прервана. Нажмите «Повторить скачивание»")
                    .commit()
            } else rawStatus
        // Absent fields fall back to 0, to -1 for an unknown total, and to empty strings.
        return ApkDownloads.State(
            id, status, p.getLong("bytes", 0L), p.getLong("total", -1L),
            p.getString("message", "") ?: "", p.getString("name", "") ?: "", p.getInt("code", 0)
        )
    }

    @Synchronized fun cancel(c: Context) {
        val p = prefs(c)
        val id = p.getLong("id", 0L)
        if (activeId == id) activeId = 0
        // Deletion errors for the published entry are ignored. Clearing the preferences afterwards
        // makes a running transfer fail its next active check.
        uri(c)?.let { published -> runCatching { c.contentResolver.delete(published, null, null) } }
        file(c, id).delete()
        p.edit().clear().commit()
    }

    // Releases ownership when the worker for this id ends.
    @Synchronized fun finished(id: Long) {
        // Matching on id keeps a late worker from releasing a newer download's ownership.
        if (activeId == id) activeId = 0
    }

    // Stores the published uri only while the download is still active.
    @Synchronized private fun rememberUri(c: Context, id: Long, published: Uri): Boolean =
        active(c, id) && prefs(c).edit().putString("uri", published.toString()).commit()

    // Downloads into a cache file, validates it, then publishes it to Downloads.
    fun transfer(c: Context, id: Long, onProgress: (Long, Long) -> Unit) {
        val p = prefs(c)
        // Returns quietly when a cancel or a newer start has already taken over.
        if (!active(c, id)) return
        val staging = file(c, id)
        var published: Uri? = null
        var exported = false
        try {
            val url = p.getString("url", "") ?: ""
            var lastUpdate = 0L
            ApkTransfer.download(url, staging, { active(c, id) }, { }) { bytes, total ->
                val now = SystemClock.elapsedRealtime()
                // Throttles writes to one every 500 ms, except on the first and final chunks; the
                // first callback always passes because lastUpdate starts at 0.
                if (now - lastUpdate >= 500 || bytes == total || bytes == 0L) {
                    if (!update(c, id, DownloadManager.STATUS_RUNNING, bytes, total, "Скачиваем обновление…"))
                        // A failed write means ownership was lost, so throwing aborts the download
                        // through the catch below.
                        error("Загрузка отменена")
                    onProgress(bytes, total)
                    lastUpdate = now
                }
            }
            if (!active(c, id)) error("Загрузка отменена")
            val size = staging.length()
            check(update(c, id, DownloadManager.STATUS_RUNNING, size, size, "Проверяем APK…")) { "Check failed." }
            // Any exception from validation reaches the catch below, and its message becomes the
            // stored failure text.
            ApkDownloads.validateFile(c, staging, p.getInt("code", 0))
            if (!active(c, id)) error("Загрузка отменена")

            val values = ContentValues().apply {
                // For example, code 42 and id 1001 give "quic-lab-42-1001.apk".
                put(MediaStore.Downloads.DISPLAY_NAME, "quic-lab-${p.getInt("code", 0)}-$id.apk")
                put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            // IS_PENDING 1 keeps the entry hidden until the update that sets it to 0 succeeds.
            val pendingUri = c.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalArgumentException("Не удалось создать APK в «Загрузках»")
            published = pendingUri
            // The uri is stored before writing so that cancel can delete a partly written entry.
            if (!rememberUri(c, id, pendingUri)) error("Загрузка отменена")

            staging.inputStream().use { input ->
                c.contentResolver.openOutputStream(pendingUri).use { output ->
                    requireNotNull(output)
                    // Copies with the same size cap and cancellation check used for the download.
                    ApkTransfer.copyBody(input, output, staging.length(), ApkTransfer.MAX_BYTES, { active(c, id) }, { })
                }
            }
            if (!active(c, id)) error("Загрузка отменена")
            check(c.contentResolver.update(
                pendingUri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null
            ) == 1) { "Check failed." }
            // Only a stored successful status keeps the published file; otherwise finally deletes it.
            exported = update(c, id, DownloadManager.STATUS_SUCCESSFUL, staging.length(), staging.length(), "APK скачан в «Загрузки»")
        } catch (error: Exception) {
            // If ownership is already gone, update writes nothing and the newer state stays.
            update(c, id, DownloadManager.STATUS_FAILED, staging.length(), -1, error.message ?: "Не удалось скачать APK. Повторите попытку")
        } finally {
            // The cache file is removed in every outcome.
            staging.delete()
            val pending = published
            if (!exported && pending != null) runCatching { c.contentResolver.delete(pending, null, null) }
            // Ownership is released before notifying.
            finished(id)
            // There is no notification after a cancel (cleared id) or a newer start (different
            // id).
            if (prefs(c).getLong("id", 0) == id) ApkDownloads.notifyComplete(c, id)
        }
    }
}
