/*
 * Runs the APK update screen against the stub server: the download follows a redirect, the
 * transfer service checks the file, the screen shows the outcome, a pending download can be
 * cancelled, and the installer gets the file as a content URI. Each test opens ApkUpdateActivity
 * through open, and the first test then replays the started service intent by hand.
 */
package ru.branono.quiclab

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkUpdateTest {
    /**
     * Points the activity at the stub's redirect path, so the transfer has to follow a redirect;
     * setup takes the activity to resumed before get returns it.
     */
    private fun open(code: Int) = Robolectric.buildActivity(ApkUpdateActivity::class.java, Intent(Lab.app, ApkUpdateActivity::class.java)
        .putExtra("url", Lab.server.origin + "/redirect/app.apk").putExtra("name", "0.9.5-pre.17").putExtra("code", code)).setup().get()

    @Test fun downloadsThroughTheRedirectAndRefusesAnApkThatDoesNotMatch() {
        // The packaged resources are an APK of this package and version, but unsigned.
        Lab.send("/files/app.apk", File("target/resources.ap_").readBytes(), "PUT")
        val screen = open(82).window.decorView
        // The activity only records this intent; the service runs when the test builds it from the
        // intent below.
        val started = shadowOf(Lab.app).nextStartedService
        // A repeated start while the worker runs: the worker stops the service with the newest start id.
        val service = Robolectric.buildService(ApkTransferService::class.java, started).create().startCommand(0, 1).startCommand(0, 2).get()
        Lab.await("validation") { ApkDownloads.snapshot(Lab.app).status == 16 }
        Lab.await("stop") { shadowOf(service).isStoppedBySelf }
        // The service has to stop itself with start id 2, the newest start, not with 1.
        assertEquals(2, shadowOf(service).stopSelfResultId)
        Lab.await("message") { Lab.texts(screen).contains(ApkDownloads.snapshot(Lab.app).message) }
        println(Lab.texts(screen))
        assertTrue(Lab.texts(screen).contains("Повторить скачивание"))
    }

    @Test fun cancelsAPendingDownload() {
        val screen = open(83).window.decorView
        assertTrue(Lab.texts(screen).contains("Отменить скачивание"))
        Lab.click(screen, "Отменить скачивание")
        // Cancelling clears the stored download id back to 0.
        assertEquals(0L, ApkDownloads.snapshot(Lab.app).id)
        assertTrue(Lab.texts(screen).contains("Загрузка отменена"))
    }

    @Test fun installerGetsTheApkThroughTheFileProvider() {
        val file = File(Lab.app.cacheDir, "updates/download-1.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        val intent = ApkDownloads.installerIntent(Lab.app, file)
        // The authority plus the updates/ segment show that a FileProvider serves files from the
        // cache updates directory.
        assertEquals("content://ru.branono.quiclab.diagnostics/updates/download-1.apk", intent.data.toString())
        assertEquals("apk", Lab.app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes().toString(Charsets.UTF_8) })
    }
}
