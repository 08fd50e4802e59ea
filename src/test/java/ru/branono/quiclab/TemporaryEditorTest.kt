/*
 * Exercises the temporary editor from three sides: the invitation screen, the session sync and the
 * foreground service. The first test shows that a typed link is refused, while a QR code carrying
 * a link of the same form is passed on as the editor_invitation extra when it comes back as a
 * camera bitmap. The second replaces the network with a lambda that records every op and body, so
 * a pair followed by a poll carrying a pending document can be checked for its applied profile and
 * ack. The third starts the service and ends it through its STOP action.
 */
package ru.branono.quiclab

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TemporaryEditorTest {
    @Test fun promptRefusesLinksAndScanHandsTheQrTextBack() {
        val editor = Robolectric.buildActivity(TemporaryEditorActivity::class.java).setup().get()
        val screen = editor.window.decorView
        Lab.views(screen).filterIsInstance<EditText>().single().setText("quiclab://editor/pair#x")
        Lab.click(screen, "Проверить ссылку")
        assertTrue(Lab.texts(screen).contains("Неверная ссылка редактора"))
        Lab.click(screen, "Сканировать QR")
        // The scan screen is built from the intent the editor started, and its next activity
        // started for a result is the camera request answered below.
        val scan = Robolectric.buildActivity(ProfileScanActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        val camera = shadowOf(scan).nextStartedActivityForResult
        val matrix = QRCodeWriter().encode("quiclab://editor/pair#qr", BarcodeFormat.QR_CODE, 200, 200)
        val picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply {
            // Each true matrix cell becomes a black pixel and every other cell a white one, so the
            // bitmap holds the 200x200 QR code.
            for (x in 0 until 200) for (y in 0 until 200) setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
        shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        assertEquals("quiclab://editor/pair#qr", shadowOf(scan).nextStartedActivity.getStringExtra("editor_invitation"))
    }

    @Test fun sessionPairsAppliesAPendingEditAndAcks() {
        val c = Lab.app
        Lab.profiles(Lab.node("Узел"))
        val sent = mutableListOf<Pair<String, JSONObject>>()
        var pending: JSONObject? = null
        val session = TemporaryEditorRuntime.Session(c, TemporaryEditorInvitation("https://editor.example", "s1", "t", 15), { op, body ->
            sent += op to body
            when (op) {
                "pair" -> JSONObject().put("deviceToken", "ab".repeat(32))
                "poll" -> JSONObject().apply { pending?.let { put("pending", it); pending = null } }
                else -> JSONObject()
            }
        })
        session.sync()
        // After the first sync the only recorded call is pair, and its body carries the current
        // configuration; renaming that configuration's first profile forms the edit.
        val document = sent.single().second.getJSONObject("configuration").apply { getJSONArray("profiles").getJSONObject(0).put("name", "Из редактора") }
        pending = JSONObject().put("revision", 7).put("baseGeneration", 0).put("document", document)
        session.sync()
        assertEquals("Из редактора", VpnProfiles.list(c).single().name)
        assertEquals("applied", sent.last { it.first == "ack" }.second.getString("status"))
        assertTrue(VlessProbeSources.list(c).isNotEmpty())
    }

    @Test fun serviceRunsWhileTheSessionLivesAndItsActionEndsIt() {
        TemporaryEditorRuntime.start(Lab.app, TemporaryEditorInvitation("https://editor.example", "s1", "t", 15))
        val started = shadowOf(Lab.app).nextStartedService
        assertEquals(TemporaryEditorService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(TemporaryEditorService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isForegroundStopped.not())
        service.onStartCommand(Intent(Lab.app, TemporaryEditorService::class.java).setAction(TemporaryEditorService.STOP), 0, 2)
        assertNull(TemporaryEditorRuntime.current)
    }
}
