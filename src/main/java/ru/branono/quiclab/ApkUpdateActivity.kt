/*
 * Runs an APK update screen that polls ApkDownloads every 500 ms while resumed and maps each
 * snapshot onto a status text, a progress bar and two action buttons. A download can be started
 * from intent extras, retried or cancelled. Once a snapshot reports success and an automatic
 * install is pending, install checks the unknown-sources permission, sending the user to system
 * settings if needed. It then runs ApkDownloads.prepareInstaller on a background thread, and the
 * main handler either opens the installer intent or, when paused, keeps the install pending and
 * posts a notification.
 */
package ru.branono.quiclab

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File

/** Displays APK update downloads, validates them and presents the platform installer. */
class ApkUpdateActivity : Activity() {
    /**
     * Main-looper handler runs both the polling tick and the hand-back from the validation thread,
     * so the fields below are read and written on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var primary: Button
    private lateinit var cancel: Button
    private var resumed = false
    /**
     * When true, the next render that sees a successful download while resumed clears it and calls
     * install.
     */
    private var autoInstall = false
    /**
     * Set before opening the unknown-sources settings so that onResume rereads the permission on
     * return.
     */
    private var awaitingPermission = false
    /**
     * True while prepareInstaller runs; it blocks re-entry into install and disables both buttons.
     */
    private var validating = false
    private var error: String? = null
    /**
     * Last file returned by prepareInstaller; the previous one is deleted when a newer result
     * replaces it.
     */
    private var staged: File? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val ui = ClientUi(this)
        val content = ui.column()
        val body = ui.card(content)
        body.addView(ui.text("Обновление приложения", 23f, true))
        body.addView(ui.text("Установлено: ${BuildConfig.VERSION_NAME}"))
        status = ui.text("")
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        body.addView(status)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
        }
        ui.add(body, progress)
        // Installs a finished download directly; otherwise it retries and arms autoInstall so the
        // tick installs once the download completes. If retry throws, attempt leaves autoInstall
        // false.
        primary = ui.button("Установить", true) {
            error = null
            if (ApkDownloads.snapshot(this).status == DownloadManager.STATUS_SUCCESSFUL) install()
            else attempt {
                ApkDownloads.retry(this)
                autoInstall = true
            }
        }
        ui.add(body, primary)
        cancel = ui.button("Отменить скачивание") {
            attempt {
                // After a successful download this button reads "Скачать заново" and retries with
                // auto-install; while a download is active it cancels it and disarms auto-install.
                autoInstall = if (ApkDownloads.snapshot(this).status == DownloadManager.STATUS_SUCCESSFUL) {
                    ApkDownloads.retry(this)
                    true
                } else {
                    ApkDownloads.cancel(this)
                    false
                }
                error = null
                render()
            }
        }
        ui.add(body, cancel)
        ui.add(body, ui.button("Назад") { finish() })
        ui.install(content)

        // Asks for notification permission at most once: only on first creation, on API 33+, when
        // the permission is not granted and the preference flag is unset. The flag is saved before
        // the request.
        if (
            state == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !getPreferences(MODE_PRIVATE).getBoolean("notificationAsked", false)
        ) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("notificationAsked", true).apply()
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7401)
        }
        awaitingPermission = state?.getBoolean("permission") == true
        // Restored state wins over the "install" extra, so recreation keeps the saved decision.
        autoInstall = state?.getBoolean("auto") ?: intent.getBooleanExtra("install", false)
        // A fresh launch with a url extra starts a download. A missing name or url becomes an
        // empty string, code defaults to 0, and latest and summary are left empty.
        if (state == null && intent.hasExtra("url")) attempt {
            ApkDownloads.start(this, ApplicationUpdates.Offer(
                latest = "",
                summary = "",
                filename = intent.getStringExtra("name") ?: "",
                code = intent.getIntExtra("code", 0),
                url = intent.getStringExtra("url") ?: "",
            ))
            autoInstall = true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keep the pending automatic install across recreation.
        outState.putBoolean("auto", autoInstall || validating)
        outState.putBoolean("permission", awaitingPermission)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        ApkDownloads.dismissNotification(this)
        if (awaitingPermission) {
            awaitingPermission = false
            // On return from settings, auto-install resumes only if permission is now granted;
            // otherwise the error stays shown until the next button press clears it.
            autoInstall = packageManager.canRequestPackageInstalls()
            if (!autoInstall) error =
                "Установка не разрешена. APK сохранён; разрешение можно выдать при следующей попытке."
        }
        // Starts the polling loop; onPause removes the callback, so rendering stops while paused.
        handler.post(tick)
    }

    override fun onPause() {
        resumed = false
        handler.removeCallbacks(tick)
        super.onPause()
    }

    private val tick = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 500)
        }
    }

    /**
     * Any exception becomes the displayed error and disarms auto-install, so a failed action
     * cannot trigger an install later.
     */
    private fun attempt(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            error = e.message ?: "Не удалось выполнить действие"
            autoInstall = false
        }
    }

    private fun render() {
        // A failing snapshot shows its message and falls back to a default State so the rest of
        // render still runs.
        val item = runCatching { ApkDownloads.snapshot(this) }
            .getOrElse {
                error = it.message
                ApkDownloads.State()
            }
        val amount = if (item.bytes <= 0) "" else {
            // For example, 5,242,880 bytes shows "5.0 МБ"; when total is 0 or less the " / total"
            // part is omitted.
            val loaded = "\n%.1f МБ".format(item.bytes / 1_048_576.0)
            val total = if (item.total > 0) " / %.1f МБ".format(item.total / 1_048_576.0) else ""
            loaded + total
        }
        // Validation takes precedence over an error, and an error over download progress.
        val message = when {
            validating -> "Проверяем APK…"
            error != null -> error!!
            else -> "${item.name}\n${item.message}$amount"
        }
        val notifications =
            if (getSystemService(NotificationManager::class.java).areNotificationsEnabled()) ""
            else "\nУведомления выключены. После скачивания вернитесь на этот экран для установки."
        (message + notifications).let { if (status.text.toString() != it) status.text = it }
        progress.visibility = if (item.active || validating) View.VISIBLE else View.GONE
        progress.isIndeterminate = validating || item.total <= 0
        // Integer percentage: 3,145,728 of 8,388,608 bytes gives 314,572,800 / 8,388,608 = 37,
        // clamped to 0..100.
        if (item.total > 0) progress.progress = (item.bytes * 100 / item.total).coerceIn(0, 100).toInt()
        // Hidden while downloading and when no download id exists (id 0 or less).
        primary.visibility = if (item.active || item.id <= 0) View.GONE else View.VISIBLE
        primary.isEnabled = !validating
        primary.text = if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
            "Установить скачанное"
        } else "Повторить скачивание"
        cancel.visibility = if (item.active || item.status == DownloadManager.STATUS_SUCCESSFUL) View.VISIBLE else View.GONE
        cancel.isEnabled = !validating
        cancel.text = if (item.active) "Отменить скачивание" else "Скачать заново"
        // Clearing the flag before install makes the automatic install fire once per arming.
        if (autoInstall && resumed && !validating && item.status == DownloadManager.STATUS_SUCCESSFUL) {
            autoInstall = false
            install()
        }
    }

    private fun install() {
        // Ignores taps and ticks while a validation thread is already running.
        if (validating) return
        // Without install permission, opens the per-app settings screen and stops; onResume
        // handles the answer through awaitingPermission.
        if (!packageManager.canRequestPackageInstalls()) {
            awaitingPermission = true
            attempt {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName"),
                    )
                )
            }
            return
        }

        validating = true
        error = null
        render()
        val context = applicationContext
        // Validate the APK off the main thread, then hand the result back to the UI.
        Thread({
            val result = runCatching { ApkDownloads.prepareInstaller(context) }
            handler.post {
                validating = false
                // If the activity was destroyed meanwhile, the prepared file is deleted and no UI
                // is touched.
                if (isDestroyed) {
                    result.getOrNull()?.delete()
                    return@post
                }
                result.onSuccess { canonical ->
                    staged?.delete()
                    staged = canonical
                    if (resumed) attempt { startActivity(ApkDownloads.installerIntent(this, canonical)) }
                    else {
                        autoInstall = true
                        ApkDownloads.notifyComplete(this, ApkDownloads.snapshot(this).id)
                    }
                }
                result.onFailure { error = it.message ?: "Не удалось проверить APK" }
                // When paused, no render is needed here because onResume restarts the tick.
                if (resumed) render()
            }
        }, "apk-validation").start()
    }
}
