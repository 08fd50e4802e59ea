package ru.branono.quiclab

import android.util.Base64
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules that need the Android runtime. */
@RunWith(RobolectricTestRunner::class)
class AndroidRulesTest {
    private fun uri(host: String, extra: String = "", name: String = host) = "vless://0b6c1f7e-3d5a-4c1e-9f0a-2b3c4d5e6f70@$host:443?type=tcp&security=tls&sni=a.example$extra#$name"

    @Test fun subscriptionFormatsAndRefusals() {
        val lines = uri("192.0.2.1") + "\n" + uri("192.0.2.2") + "\nvless://bad"
        assertEquals(listOf("192.0.2.1", "192.0.2.2"), VlessSubscriptions.parse(lines.toByteArray()).entries.map { it.name })
        assertEquals(1, VlessSubscriptions.parse(lines.toByteArray()).skipped)
        assertEquals(2, VlessSubscriptions.parse(Base64.encode(lines.toByteArray(), Base64.NO_WRAP)).entries.size)
        val urlSafe = Base64.encode((uri("192.0.2.1", name = "Лаборатория") + "\n" + uri("192.0.2.2")).toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        assertEquals(listOf("Лаборатория", "192.0.2.2"), VlessSubscriptions.parse(urlSafe).entries.map { it.name })
        fun outbound(host: String) = JSONObject().put("protocol", "vless").put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", host).put("port", 443)
            .put("users", JSONArray().put(JSONObject().put("id", "0b6c1f7e-3d5a-4c1e-9f0a-2b3c4d5e6f70"))))))
            .put("streamSettings", JSONObject().put("network", "tcp").put("security", "tls").put("tlsSettings", JSONObject().put("serverName", "a.example")))
        val xray = JSONObject().put("remarks", "X").put("outbounds", JSONArray().put(outbound("192.0.2.1")).put(JSONObject().put("protocol", "freedom")).put(outbound("192.0.2.2")))
        assertEquals(listOf("X" to "192.0.2.1:443", "X" to "192.0.2.2:443"), VlessSubscriptions.parse(xray.toString().toByteArray()).entries.map { it.name to it.endpoint })
        assertThrows(Exception::class.java) { VlessSubscriptions.parse(JSONObject().put("outbounds", JSONArray().put(JSONObject().put("protocol", "freedom"))).toString().toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { VlessSubscriptions.parse("""{"a":1,"a":2}""".toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { VlessSubscriptions.parse((uri("192.0.2.1") + "\n" + uri("192.0.2.1", name = "again")).toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { VlessSubscriptions.parse(uri("192.0.2.1", "&type=ws").replace("security=tls", "security=none").toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { VlessSubscriptions.url("http://a.example/s") }
    }

    @Test fun mergeKeepsNamesGroupsKeepAbsentMembersAndSelectionIsRetained() {
        val empty = JSONObject().put("profiles", JSONArray())
        val first = VlessSubscriptions.parse((uri("192.0.2.1") + "\n" + uri("192.0.2.2")).toByteArray())
        val merged = VlessSubscriptions.merge(empty, "g", first)
        merged.getJSONArray("profiles").getJSONObject(0).put("name", "Мой")
        val again = VlessSubscriptions.merge(merged, "g", first)
        assertEquals(listOf("Мой", "VLESS · 192.0.2.2"), (0 until 2).map { again.getJSONArray("profiles").getJSONObject(it).getString("name") })
        val group = VlessSubscriptions.mergeGroup(empty, "g", "Группа", first)
        val next = VlessSubscriptions.parse(uri("192.0.2.3").toByteArray())
        val uris = VlessSubscriptions.mergeGroup(group, "g", "Группа", next).getJSONArray("profiles").getJSONObject(0).getJSONObject("identity").getJSONArray("vless_uris")
        assertEquals(3, uris.length())
        assertTrue(uris.getString(0).contains("192.0.2.3"))
        val parsed = VlessSubscriptions.Parsed(listOf(VlessSubscriptions.Entry("c", "", "", "")), 0, setOf("a", "c"))
        assertEquals(setOf("b", "c"), VlessSubscriptions.retainedSelection(setOf("a", "b"), parsed))
        val crowded = JSONObject().put("profiles", JSONArray((1..31).map { JSONObject().put("id", "p$it").put("settings", JSONObject()) }))
        assertThrows(IllegalArgumentException::class.java) { VlessSubscriptions.merge(crowded, "g", first) }
    }

    @Test fun probeStoreRecoversInterruptedRunsAndKeepsTheNewest() {
        val store = VlessProbeStore(Lab.app)
        val rows = JSONArray().put(JSONObject().put("id", "a").put("outcome", "running"))
        store.save(JSONObject().put("sourceId", "s").put("state", "running").put("startedAt", "0").put("rows", rows))
        store.recover()
        val run = store.all().getJSONObject("s")
        assertEquals("interrupted", run.getString("state"))
        assertEquals("interrupted", run.getJSONArray("rows").getJSONObject(0).getString("outcome"))
        (1..33).forEach { store.save(JSONObject().put("sourceId", "x$it").put("startedAt", "1$it").put("rows", JSONArray())) }
        assertEquals(32, store.all().length())
        assertFalse(store.all().has("s"))
        assertThrows(IllegalArgumentException::class.java) { store.save(JSONObject().put("sourceId", "big").put("pad", "x".repeat(600 * 1024))) }
    }

    @Test fun probeCommandsAreCheckedBeforeTheyRun() {
        val c = Lab.app
        MdmStore(c).edit { it.put("active", true).put("rights", MdmRights(true, true, false, false, false).json()).put("server_vless_probe_v1", true)
            .put("binding", JSONObject().put("id", "b").put("epoch", 2).put("endpoint", "https://m.example")) }
        val state = MdmStore(c).read()
        val now = Instant.now()
        fun command(id: String, epoch: Long = 2, expires: Instant = now.plusSeconds(60), probe: JSONObject = JSONObject().put("action", "cancel").put("runId", "r")) =
            MdmCommand(id, "vless_probe", "b", epoch, now, expires, probe)
        assertEquals("stale_epoch", MdmProbeControl.execute(c, state, command("1", epoch = 1), now))
        assertEquals("expired", MdmProbeControl.execute(c, state, command("2", expires = now), now))
        assertEquals("invalid", MdmProbeControl.execute(c, state, command("3", probe = JSONObject().put("action", "jump")), now))
        assertEquals("not_running", MdmProbeControl.execute(c, state, command("4"), now))
        assertEquals("not_running", MdmProbeControl.execute(c, state, command("4"), now))
        assertEquals("background_restricted", MdmProbeControl.execute(c, state, command("5", probe = JSONObject().put("action", "start").put("sourceId", "s").put("fingerprint", "f")), now, allowStart = false))
        assertEquals(listOf("4"), MdmStore(c).document().getJSONObject("probes_done").keys().asSequence().toList())
        assertEquals(6, MdmStore(c).document().getJSONArray("events").length())
    }

    @Test fun quietJobRunsOnlyInQuietModeAndOnePassAtATime() {
        val job = org.robolectric.Robolectric.buildService(MdmQuietJob::class.java).create().get()
        val constructor = android.app.job.JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        fun params() = constructor.newInstance(*constructor.parameterTypes.map { if (it == Int::class.java) 1 else if (it == Boolean::class.java) false else null }.toTypedArray()) as android.app.job.JobParameters
        assertFalse(job.onStartJob(params()))
        val release = java.util.concurrent.CountDownLatch(1)
        var synced = 0
        MdmQuietJob.owner = { object : MdmSession { override val isActive = true; override fun sync() { synced++; release.await() }; override fun pause() {}; override fun close() {} } }
        try {
            assertTrue(job.onStartJob(params()))
            assertFalse(job.onStartJob(params()))
            release.countDown()
            Lab.await("pass") { !MdmQuietJob.busy() }
            assertEquals(1, synced)
        } finally { MdmQuietJob.owner = null }
    }

    @Test fun groupCandidatesAndApkOwnership() {
        val awg = "[Interface]\nPrivateKey = x\n[Peer]\nEndpoint = 198.51.100.1:51820\n"
        val candidate = AdaptiveGroups.candidates("a", JSONObject().put("transport", "awg").put("awg_config", awg)).single()
        assertEquals("198.51.100.1:51820", candidate.getJSONObject("gateway").getString("endpoint"))
        assertThrows(IllegalArgumentException::class.java) { AdaptiveGroups.candidates("q", JSONObject().put("transport", "quic").put("endpoint", "e:1")) }
        val two = AdaptiveGroups.candidates("v", JSONObject().put("vless_uris", JSONArray().put(uri("192.0.2.1")).put(uri("192.0.2.1")).put(uri("192.0.2.2"))))
        assertEquals(2, two.size)
        Lab.profiles(uri("192.0.2.1"), uri("192.0.2.2"), uri("192.0.2.3"))
        val (group, b, c) = VpnProfiles.list(Lab.app).map { it.id }
        fun members(vararg ids: String) = VpnProfiles.preferences(Lab.app, group).edit().putStringSet(AdaptiveGroups.MEMBERS, ids.toSet()).commit()
        val config = VpnIdentity.load(Lab.app, group)
        members(b, c); AdaptiveGroups.attach(Lab.app, group, config)
        members(b); AdaptiveGroups.attach(Lab.app, group, config)
        assertEquals(2, config.getJSONArray(AdaptiveGroups.CANDIDATES).length())
        Lab.app.getSharedPreferences("apk_download", 0).edit().putBoolean("owned", true).putLong("id", 5).putInt("status", 2).commit()
        assertEquals(16, OwnedApkDownloads.snapshot(Lab.app).status)
        assertEquals(listOf("10.0.0.0" to 8, "2001:db8:0:0:0:0:0:0" to 32), VpnRoutes.parse("10.0.0.0/8, 2001:db8::/32"))
        assertEquals("apps", ResearchBridge.rule(Lab.app, "r", 1, setOf("missing.app"), "").getString("mode"))
        assertEquals("", ResearchBridge.observer(Lab.app).ownerForUID(1000))
    }
}
