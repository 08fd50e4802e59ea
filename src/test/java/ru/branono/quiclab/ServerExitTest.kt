/*
 * Checks that a profile's identity token lets ServerExitSelection list and pick a server exit for
 * that profile. The profile helper takes a configuration snapshot, appends profile p1 whose
 * identity carries device dev1, the given update token and a config URL on Lab.server's origin,
 * and applies it through LocalConfigurationApply. The test gives dev1, the same token and two
 * choices to Lab.admin, fetches and selects one, then expects failures for a reused revision and
 * for a profile rewritten with another token.
 */
package ru.branono.quiclab

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerExitTest {
    private fun profile(token: String) {
        val c = Lab.app
        val identity = JSONObject().put("device_id", "dev1").put("update_token", token).put("certificate", "c").put("key", "k")
            .put("config_url", Lab.server.origin + "/api/v1/devices/dev1/config")
        val document = ConfigurationTransfer.snapshot(c, true)
        document.getJSONArray("profiles").put(JSONObject().put("id", "p1").put("name", "Работа").put("settings", JSONObject().put("transport", "https")).put("identity", identity))
        LocalConfigurationApply.apply(c, TransferPreview(document.toString(), "", MdmConfiguration.token(c), emptyList(), emptyList(), ""))
    }

    @Test fun fetchesAndSelectsAServerExitWithTheProfileToken() {
        val token = "ab".repeat(32)
        Lab.admin("/admin/devices", JSONObject().put("id", "dev1").put("token", token).put("choices", JSONArray()
            .put(JSONObject().put("id", "fra").put("name", "Франкфурт").put("protocol", "awg"))
            .put(JSONObject().put("id", "ams").put("name", "Амстердам").put("protocol", "awg"))))
        profile(token)
        val view = ServerExitSelection.fetch(Lab.app, "p1")
        assertEquals(listOf("fra", "ams"), view.choices.map { it.id })
        val chosen = ServerExitSelection.select(Lab.app, "p1", "ams", view.revision)
        assertEquals("ams", chosen.selected)
        // view.revision dates from before ams was selected, so a second select with it is expected
        // to throw.
        assertThrows(IllegalStateException::class.java) { ServerExitSelection.select(Lab.app, "p1", "fra", view.revision) }
        profile("cd".repeat(32))
        assertThrows(IllegalStateException::class.java) { ServerExitSelection.fetch(Lab.app, "p1") }
    }
}
