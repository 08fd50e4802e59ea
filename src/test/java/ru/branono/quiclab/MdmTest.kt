/*
 * Runs one long MDM scenario against the stub server: enrolment through the screen, switching to
 * quiet background mode, quiet passes driven by MdmQuietJob, a probe queued by the server, a
 * configuration pushed by the server, reports read back through the admin API, and leaving MDM.
 * Each server-side change is queued with an admin call and then checked after the following pass,
 * so the order of admin calls and passes carries the test.
 */
package ru.branono.quiclab

import android.app.job.JobParameters
import android.widget.CheckBox
import android.widget.EditText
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
class MdmTest {
    private val rights = JSONObject().put("vpn", true).put("telemetry", true).put("config", true).put("research", true).put("researchDirect", false)

    private fun pass() {
        val job = Robolectric.buildService(MdmQuietJob::class.java).create().get()
        // JobParameters has no public constructor, so the constructor with the most parameters is
        // called by reflection, with a fixed int for each int parameter, false for booleans and
        // null for every other type.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        val params = constructor.newInstance(*constructor.parameterTypes.map { if (it == Int::class.java) 1364018178 else if (it == Boolean::class.java) false else null }.toTypedArray()) as JobParameters
        // onStartJob returning true means the work continues after it returns, so the test waits
        // for the job to report itself finished.
        assertTrue(job.onStartJob(params))
        Lab.await("quiet pass") { shadowOf(job).isJobFinished }
    }

    private fun enrol(code: String): android.view.View {
        val screen = Robolectric.buildActivity(MdmEnrollActivity::class.java).setup().get().window.decorView
        // Destructuring takes the first two edit fields in view order as the server address and
        // the code.
        val (server, field) = Lab.views(screen).filterIsInstance<EditText>()
        server.setText(Lab.server.origin); field.setText(code)
        Lab.click(screen, "Подключить")
        return screen
    }

    @Test fun enrolsSyncsQuietlyRunsProbeCommandsAppliesServerConfigurationAndLeaves() {
        Lab.wifi()
        Lab.profiles(Lab.node("Рабочий"))
        // An invalid code is tried first and has to be refused before a real one is used.
        val refused = enrol("000000")
        Lab.await("refusal") { Lab.texts(refused).contains("Код подключения не принят") }
        val screen = enrol(Lab.admin("/admin/mdm/codes", rights).getString("code"))
        Lab.await("binding") { Lab.texts(screen).contains("Права: VPN да") }
        // The only checkbox on the screen switches background mode to quiet.
        Lab.views(screen).filterIsInstance<CheckBox>().single().performClick()
        Lab.await("quiet") { Lab.texts(screen).contains("Режим сохранён") }
        assertEquals("quiet", MdmBackground.mode(Lab.app))
        val binding = MdmStore(Lab.app).read().binding!!
        pass()
        val source = VlessProbeCoordinator.sources(Lab.app).single()
        // The command names the source by id and by fingerprint, both read from the device's own
        // single source.
        Lab.admin("/admin/mdm/devices/${binding.id}/commands", JSONObject().put("probe", JSONObject().put("action", "start").put("sourceId", source.id).put("fingerprint", source.fingerprint)))
        // Marks the app as foreground before the pass that delivers the probe command.
        VlessProbeCoordinator.foreground = true
        pass()
        Lab.await("probe") { VlessProbeCoordinator.results(Lab.app).optJSONObject(source.id)?.optString("state") == "finished" }
        // The pushed document is the local snapshot with the first profile renamed, so the name
        // shows whether the server copy was applied.
        val document = ConfigurationTransfer.snapshot(Lab.app, false).apply { getJSONArray("profiles").getJSONObject(0).put("name", "С сервера") }
        Lab.admin("/admin/mdm/devices/${binding.id}/configuration", document)
        pass()
        assertEquals("С сервера", VpnProfiles.list(Lab.app).single().name)
        // Reads the newest report the device uploaded to the stub.
        fun report() = Lab.admin("/admin/mdm/devices/${binding.id}", method = "GET").getJSONArray("reports").let { it.getJSONObject(it.length() - 1) }
        assertTrue(report().getJSONArray("probeSources").toString().contains(source.fingerprint))
        // The first event records the probe command with result queued.
        assertEquals("queued", report().getJSONArray("events").getJSONObject(0).getString("result"))
        // Starts a local probe and keeps its run id to match against the uploaded snapshot.
        val local = VlessProbeCoordinator.start(Lab.app, source.id).let { VlessProbeCoordinator.results(Lab.app).getJSONObject(source.id).getString("runId") }
        Lab.await("local probe") { VlessProbeCoordinator.results(Lab.app).getJSONObject(source.id).getString("state") == "finished" }
        // This pass uploads the finished local run as the first probe snapshot.
        pass()
        val snapshot = report().getJSONArray("probeSnapshots").getJSONObject(0)
        assertEquals(local, snapshot.getString("runId"))
        assertEquals("success", snapshot.getJSONObject("phases").getJSONObject("wifi").getJSONArray("rows").getJSONObject(0).getString("outcome"))
        Lab.click(screen, "Покинуть MDM")
        Lab.await("left") { Lab.texts(screen).contains("MDM отключён") }
        // Leaving MDM removes the stored binding.
        assertNull(MdmStore(Lab.app).read().binding)
    }
}
