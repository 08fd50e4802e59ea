/*
 * Tests the MDM configuration editor screen, whose WebView page reaches native code through the
 * MdmNative JavaScript interface; request answers asynchronously by evaluating
 * window.mdmEditorResult(id, json). The first test reads, saves, and then re-saves with stale
 * expectations against the stub server. The second checks that the WebView client serves only
 * bundled editor assets.
 */
package ru.branono.quiclab

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MdmEditorTest {
    @Test fun readsSavesAndRefusesAStaleRevision() {
        Lab.profiles(Lab.node("Узел"))
        val binding = Lab.enrol(JSONObject().put("vpn", true).put("telemetry", true).put("config", true))
        // Runs one sync through a session that is closed right after, before the editor opens.
        MdmRuntime.session(Lab.app, false)!!.apply { sync(); close() }
        val activity = Robolectric.buildActivity(MdmUserEditorActivity::class.java).setup().get()
        val web = Lab.views(activity.window.decorView).filterIsInstance<WebView>().single()
        val bridge = shadowOf(web).getJavascriptInterface("MdmNative")
        fun call(id: String, op: String, body: JSONObject): JSONObject {
            // The bridge is reached by reflection because getJavascriptInterface returns it
            // untyped.
            bridge.javaClass.getMethod("request", String::class.java, String::class.java, String::class.java).invoke(bridge, id, op, body.toString())
            // A reply is matched by its id at the start of the last evaluated script, so only the
            // latest reply can be seen.
            Lab.await("reply $id") { shadowOf(web).lastEvaluatedJavascript.orEmpty().startsWith("window.mdmEditorResult(\"$id\"") }
            val script = shadowOf(web).lastEvaluatedJavascript
            // The text after the first comma, minus the closing parenthesis, is a JSON string
            // literal; JSONTokener turns it into the reply text, which is parsed again. This
            // relies on the ids holding no comma.
            return JSONObject(org.json.JSONTokener(script.substringAfter(",").removeSuffix(")")).nextValue() as String)
        }
        val read = call("1", "read", JSONObject()).getJSONObject("value")
        val document = read.getJSONObject("document").apply { getJSONArray("profiles").getJSONObject(0).put("name", "Правка") }
        // expectedRevision and expectedGeneration come from the read, tying the save to the state
        // that was read.
        val save = JSONObject().put("policyRevision", 0).put("expectedRevision", read.getLong("revision")).put("expectedGeneration", read.getLong("generation"))
            .put("requestId", "r1").put("document", document)
        // A successful save moves the local revision up by one, and the stub then records revision
        // 1 for the device.
        assertEquals(read.getLong("revision") + 1, call("2", "save", save).getJSONObject("value").getLong("revision"))
        assertEquals(1L, Lab.admin("/admin/mdm/devices/${binding.id}", method = "GET").getLong("revision"))
        // The same expectations with a new requestId are stale, because the first save already
        // moved the revision.
        val stale = call("3", "save", save.put("requestId", "r2"))
        assertTrue(stale.getString("error").startsWith("Настройки или права изменились"))
    }

    @Test fun servesOnlyTheBundledPage() {
        Lab.enrol(JSONObject().put("config", true))
        val activity = Robolectric.buildActivity(MdmUserEditorActivity::class.java).setup().get()
        val web = Lab.views(activity.window.decorView).filterIsInstance<WebView>().single()
        fun get(url: String) = shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
            override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        })!!
        // Creating the activity loads the bundled page URL.
        assertEquals(MdmUserEditorAssets.URL, shadowOf(web).lastLoadedUrl)
        assertTrue(get(MdmUserEditorAssets.URL).data.readBytes().toString(Charsets.UTF_8).contains("mdm_editor.js"))
        assertTrue(get("https://mdm-editor.invalid/mdm_editor.js").data.readBytes().toString(Charsets.UTF_8).contains("mdmEditorResult"))
        // A path on the editor host that is not a bundled asset gets status 403.
        assertEquals(403, get("https://mdm-editor.invalid/secret.html").statusCode)
    }
}
