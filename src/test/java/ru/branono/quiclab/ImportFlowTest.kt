/*
 * Drives MdmUserImportFlow from file pick to candidate: start makes the activity show a picker,
 * result reads the picked URI, a password dialog decrypts the age file, a second dialog picks the
 * import mode, and the outcome callback receives a candidate document. Dialogs appear after
 * background work on the flow's executor, so each step waits with Lab.await.
 */
package ru.branono.quiclab

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import java.io.ByteArrayInputStream
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ImportFlowTest {
    @Test fun importsAnEncryptedFileIntoTheDraftAsAddedProfiles() {
        // Seeds one stored profile, so the candidate can show imported profiles being added after
        // it.
        Lab.profiles(Lab.node("Старый"))
        val activity = Robolectric.buildActivity(MdmImportTestActivity::class.java).setup().get()
        var outcome: JSONObject? = null
        // The single-thread executor runs the flow's background work; the last lambda keeps the
        // outcome that the test waits for.
        val flow = MdmUserImportFlow(activity, Executors.newSingleThreadExecutor(), {}) { value, _ -> outcome = value }
        flow.start(JSONObject().put("document", ConfigurationTransfer.snapshot(activity, true)).toString())
        assertNotNull(activity.picker)
        val bundle = JSONObject().put("payload", JSONObject().put("profiles", JSONArray().put(JSONObject().put("id", "x").put("name", "Импорт")
            .put("settings", JSONObject().put("transport", "vless")).put("identity", JSONObject().put("vless_uri", Lab.node("Новый"))))))
        val uri = Uri.parse("content://files/bundle.age")
        // The shadow resolver hands these age bytes to the flow when it opens the picked URI.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(Lab.age(bundle.toString().toByteArray(), "секрет")))
        flow.result(Activity.RESULT_OK, Intent().setData(uri))
        Lab.await("password") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        Lab.views(ask.window!!.decorView).filterIsInstance<EditText>().single().setText("секрет")
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Lab.await("mode") { ShadowAlertDialog.getLatestAlertDialog() != ask }
        // Item 0 keeps existing profiles, as the expected list with "VLESS · Старый" before
        // "Импорт" shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        Lab.await("candidate") { outcome != null }
        val profiles = outcome!!.getJSONObject("candidate").getJSONArray("profiles")
        assertEquals(listOf("VLESS · Старый", "Импорт"), (0 until profiles.length()).map { profiles.getJSONObject(it).getString("name") })
    }
}
