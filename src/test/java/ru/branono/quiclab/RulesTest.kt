/*
 * Plain JVM tests of the app's rule objects, run without the Android runtime. They cover probe
 * planning, ownership and presentation, the probe engine and phase sequence, MDM command checks,
 * report selection and gates, background mode reconciliation, editor session rules, transport
 * selection and group compatibility, configuration references, relay projection and status, APK
 * transfer checks, server exit parsing, research scope rules, group health, underlying network
 * choice and the editor lease. Each test feeds small hand-built JSON or values and asserts exact
 * results, so the expected values also serve as worked examples of each rule.
 */
package ru.branono.quiclab

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules that need no Android runtime. */
class RulesTest {
    /**
     * Builds an MdmState bound to binding b at epoch 2 with generation 3 by default; callers
     * override only active, binding, rights or generation, and the other flags stay false with an
     * empty ResearchScope.
     */
    private fun state(active: Boolean = true, binding: MdmBinding? = MdmBinding("b", 2, "https://m"), rights: MdmRights = MdmRights(true, true, true, true, false), generation: Long = 3) =
        MdmState(active, false, false, binding, rights, generation, false, false, ResearchScope())

    @Test fun probePolicyAndPresentation() {
        // A plan that starts with wifi adds cell after it.
        assertEquals(listOf("wifi", "cell"), VlessProbePolicy.phasePlan("wifi"))
        // With cell against cell, only the two trailing flags decide: both true give budget and
        // both false give an empty reason, while cell against wifi without them gives
        // permission_denied.
        assertEquals("budget", VlessProbePolicy.phaseBlockReason("cell", "cell", true, true))
        assertEquals("permission_denied", VlessProbePolicy.phaseBlockReason("cell", "wifi", false, false))
        assertEquals("", VlessProbePolicy.phaseBlockReason("cell", "cell", false, false))
        // With both flags set, a timeout outcome is rewritten to budget.
        assertEquals("budget", VlessProbePolicy.normalize(JSONObject().put("outcome", "timeout"), true, true).getString("outcome"))
        assertTrue(VlessProbePolicy.networkChanged(1, null, true))
        // An MDM run records the binding, epoch and generation that started it, and owns needs all
        // three to match the state, so generation 4 against 3 fails.
        val mdmRun = JSONObject().put("initiator", "mdm").put("ownerBinding", "b").put("ownerEpoch", 2).put("ownerGeneration", 3)
        assertTrue(VlessProbePolicy.owns(mdmRun, state()))
        assertFalse(VlessProbePolicy.owns(mdmRun, state(generation = 4)))
        // relay_failed with relay_auth while HA is configured gives LIVE as the first health and
        // FAILED as the ha health.
        val relay = VlessProbePresentation.classify(JSONObject().put("outcome", "relay_failed").put("relayOutcome", "relay_auth").put("haConfigured", true))
        assertEquals(ProbeAvailability(ProbeHealth.LIVE, ProbeHealth.FAILED), relay)
        assertEquals(ProbeHealth.NOT_APPLICABLE, VlessProbePresentation.classify(JSONObject().put("relayOutcome", "not_applicable")).ha)
        // Phases are listed wifi first even though cell was put in first.
        assertEquals(listOf("wifi", "cell"), VlessProbePresentation.networks(JSONObject().put("phases", JSONObject().put("cell", JSONObject()).put("wifi", JSONObject()))))
        val rows = listOf(JSONObject().put("outcome", "success"), JSONObject().put("outcome", "dns"), JSONObject().put("outcome", "queued"))
        // One success, one dns failure and one queued row give a count of 1 in each of the three
        // buckets.
        assertEquals(listOf(1, 1, 1), VlessProbePresentation.counts(rows))
        assertEquals("Этапы: нет данных — повторите проверку", probeStageSummary(JSONObject()))
        // Retry ids are the rows in any phase that did not succeed: b failed with dns and c has no
        // outcome, while a succeeded.
        assertEquals(setOf("b", "c"), probeRetryIds(JSONObject().put("phases", JSONObject()
            .put("wifi", JSONObject().put("rows", JSONArray().put(JSONObject().put("id", "a").put("outcome", "success")).put(JSONObject().put("id", "b").put("outcome", "dns"))))
            .put("cell", JSONObject().put("rows", JSONArray().put(JSONObject().put("id", "c")))))))
    }

    @Test fun engineRunsRowsAndCancelRewritesOpenOnes() {
        val saved = mutableListOf<JSONObject>()
        // The save callback is guarded because the engine also calls it from its worker.
        val engine = VlessProbeEngine { synchronized(saved) { saved += it } }
        val rows = JSONArray().put(JSONObject().put("id", "a").put("outcome", "queued")).put(JSONObject().put("id", "b").put("outcome", "queued"))
        // A run with no rows is not started.
        assertFalse(engine.start(JSONObject().put("runId", "r").put("rows", JSONArray()), { JSONObject() }))
        assertTrue(engine.start(JSONObject().put("runId", "r").put("rows", rows)) { JSONObject().put("outcome", "success") })
        // awaitStopped blocks until the worker ends, so the snapshot read next is final.
        engine.awaitStopped()
        assertEquals("finished", engine.snapshot()!!.getString("state"))
        val gate = java.util.concurrent.CountDownLatch(1)
        // The latch holds the measuring callback, keeping run s open while cancel is called.
        assertTrue(engine.start(JSONObject().put("runId", "s").put("state", "running").put("rows", rows)) { gate.await(); JSONObject().put("outcome", "success") })
        assertTrue(engine.cancel("s", "budget"))
        gate.countDown(); engine.awaitStopped()
        val run = engine.snapshot()!!
        assertEquals("budget", run.getString("state"))
        // Both rows end as budget, including the one whose measurement returned success only after
        // the cancel.
        assertEquals(listOf("budget", "budget"), (0 until 2).map { run.getJSONArray("rows").getJSONObject(it).getString("outcome") })
    }

    @Test fun sequenceSkipsABlockedPhaseAndFinishes() {
        val saved = mutableListOf<JSONObject>()
        val sequence = VlessProbeSequence { synchronized(saved) { saved += it } }
        val run = JSONObject().put("runId", "r").put("rows", JSONArray().put(JSONObject().put("id", "a").put("outcome", "queued")))
        // The factory is called for each phase kind; throwing ProbePhaseSkipped records that phase
        // with its reason instead of failing the run.
        assertTrue(sequence.start(run, listOf("wifi", "cell")) { kind ->
            if (kind == "cell") throw ProbePhaseSkipped("permission_denied")
            // A ProbePhase pairs the row measurement with a second callback, which is empty here.
            ProbePhase({ JSONObject().put("outcome", "success") }, {})
        })
        val end = System.currentTimeMillis() + 10_000
        // Polls busy for at most 10 s, after which the asserts read the last snapshot.
        while (sequence.busy() && System.currentTimeMillis() < end) Thread.sleep(20)
        val last = sequence.snapshot()!!
        assertEquals("finished", last.getString("state"))
        assertEquals("success", last.getJSONObject("phases").getJSONObject("wifi").getJSONArray("rows").getJSONObject(0).getString("outcome"))
        assertEquals("permission_denied", last.getJSONObject("phases").getJSONObject("cell").getString("reason"))
    }

    @Test fun mdmProtocolReportAndGates() {
        val now = java.time.Instant.now()
        // Commands target binding b at epoch 2, matching state(), and expire 60 s after now.
        fun command(kind: String, probe: JSONObject) = MdmCommand("c", kind, "b", 2, now, now.plusSeconds(60), probe)
        // A phased start under kind vless_probe is invalid; the same body under
        // vless_probe_sequence passes with an empty error.
        assertEquals("invalid", MdmProbeProtocol.targetError(command("vless_probe", JSONObject().put("action", "start").put("mode", "phased")), JSONObject(), state()))
        assertEquals("", MdmProbeProtocol.targetError(command("vless_probe_sequence", JSONObject().put("action", "start").put("mode", "phased")), JSONObject(), state()))
        // The retry names run r, which is absent from the empty results, so it is refused as
        // configuration_changed.
        assertEquals("configuration_changed", MdmProbeProtocol.targetError(command("vless_probe_sequence", JSONObject().put("action", "retry").put("mode", "phased").put("runId", "r")), JSONObject(), state()))
        val source = ProbeSource("s", "S", listOf(ProbeNode("n", "N", "h:1", JSONObject())))
        // A local run whose fingerprint equals the source's, with one successful row.
        val run = JSONObject().put("runId", "r").put("sourceId", "s").put("fingerprint", source.fingerprint).put("initiator", "local").put("startedAt", "1")
            .put("rows", JSONArray().put(JSONObject().put("id", "n").put("outcome", "success").put("echoRttMs", 5)))
        // With all of state()'s rights the run is selected for the report; with the second rights
        // value false, select returns null.
        assertEquals("r", MdmProbeReport.select(JSONObject().put("s", run), listOf(source), state(), true)!!.getString("runId"))
        assertNull(MdmProbeReport.select(JSONObject().put("s", run), listOf(source), state(rights = MdmRights(true, false, true, true, false)), true))
        // With the flag true, the catalogue puts the ALL_PROBE_SOURCE_ID entry first.
        assertEquals(ALL_PROBE_SOURCE_ID, MdmProbeReport.catalogue(listOf(source), true).first().id)
        val gate = MdmQuietPassGate()
        // Only one quiet pass runs at a time: start succeeds once and then refuses until finish.
        assertTrue(gate.start()); assertFalse(gate.start()); assertFalse(gate.start())
        // finish returns true after starts were refused during the pass, two in the first cycle,
        // and false when none were, as in the second cycle.
        assertTrue(gate.finish()); assertTrue(gate.start()); assertFalse(gate.finish())
        val sessions = MdmSessionGate()
        // The inner session does nothing, yet after close its sync throws, so open returns a
        // guarding wrapper rather than the object itself.
        val first = sessions.open { object : MdmSession { override val isActive = true; override fun sync() {}; override fun pause() {}; override fun close() {} } }!!
        // While a session is open, a second open returns null without calling its factory, which
        // would throw here.
        assertNull(sessions.open { error("not opened") })
        first.close()
        assertThrows(IllegalStateException::class.java) { first.sync() }
        // A factory that returns null makes open return null.
        assertTrue(sessions.open { null } == null)
    }

    @Test fun backgroundModes() {
        // Without a binding the mode is off; with one, the third argument chooses continuous over
        // quiet.
        assertEquals("off", MdmBackground.mode(state(binding = null), true, false))
        assertEquals("quiet", MdmBackground.mode(state(), true, false))
        assertEquals("continuous", MdmBackground.mode(state(), true, true))
        val calls = mutableListOf<String>()
        // A port that records its calls, so the order used by reconcile can be checked.
        val port = object : MdmBackgroundPort {
            override fun periodic() { calls += "periodic" }; override fun immediate() { calls += "immediate" }
            override fun cancelJobs() { calls += "cancelJobs" }; override fun cancelQuiet() { calls += "cancelQuiet" }
            override fun startContinuous() { calls += "start" }; override fun stopContinuous() { calls += "stop" }; override fun stopCollector() { calls += "collector" }
        }
        MdmBackground.reconcile("quiet", false, port)
        // Moving to quiet stops the continuous service, then the collector, and then schedules the
        // periodic job.
        assertEquals(listOf("stop", "collector", "periodic"), calls)
        assertFalse(MdmBackground.canSample(true, true, false, false))
    }

    @Test fun editorSessionAndAssets() {
        var current = state()
        // The transport lambda answers config-editor with a binding and every other path with a
        // revision; only the path argument is used.
        val session = MdmUserEditorSession({ current }, { "s" }, { _, path, _, _ -> if (path == "config-editor") """{"binding":{"id":"b","epoch":2}}""" else """{"revision":1}""" }) {}
        // read accepts only an empty JSON object as its body.
        assertThrows(IllegalArgumentException::class.java) { session.request("read", """{"x":1}""") }
        // The read result carries the binding from the config-editor answer.
        assertEquals(2, session.request("read", "{}").getJSONObject("binding").getInt("epoch"))
        current = state(generation = 9)
        // Once the state's generation moves from 3 to 9, requests throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { session.request("read", "{}") }
        // Asset URLs on the editor host map to files under mdm/.
        assertEquals("mdm/mdm_editor.js", MdmUserEditorAssets.path("https://mdm-editor.invalid/mdm_editor.js"))
        // A query string makes the URL unmappable, so path returns null.
        assertNull(MdmUserEditorAssets.path("https://mdm-editor.invalid/index.html?x=1"))
        // An HTTP 404 failure becomes a message that the server lacks support.
        assertTrue(MdmUserEditorAssets.error(Exception("MDM HTTP status 404")).startsWith("Сервер не поддерживает"))
    }

    @Test fun profileSelectionAndGroupCompatibility() {
        // A QUIC profile with a separate https_endpoint and one automatic group member m, marked
        // selectable in profileSelection.
        val runtime = JSONObject().put("preferences", JSONObject().put("vpn_profiles", JSONObject().put("current", "a"))
            .put("vpn_a", JSONObject().put("transport", "quic").put("endpoint", "q:1").put("https_endpoint", "h:1").put("automatic_group_members", JSONArray().put("m"))))
            .put("identities", JSONObject().put("a", JSONObject().put("certificate", "c").put("key", "k")))
            .put("profileSelection", JSONObject().put("enabled", true).put("profileIds", JSONArray().put("a")))
        // Both transports are offered because the profile has an https_endpoint.
        assertEquals(listOf("quic", "https"), MdmProfileSelection.transports(runtime, "a"))
        MdmProfileSelection.selectTransport(runtime, "a", "https")
        // Selecting https copies https_endpoint into endpoint, so endpoint becomes h:1.
        assertEquals("h:1", runtime.getJSONObject("preferences").getJSONObject("vpn_a").getString("endpoint"))
        // Only members listed in automatic_group_members are allowed dependencies: m is accepted
        // and x is not.
        assertTrue(MdmGroupCompatibility.allowsDependency(runtime, "a", "m"))
        assertFalse(MdmGroupCompatibility.allowsDependency(runtime, "a", "x"))
        val document = JSONObject().put("profiles", JSONArray().put(JSONObject().put("id", "a").put("settings", JSONObject().put("transport", "vless").put("automatic_group_members", JSONArray().put("m")))))
        // With the flag false, automatic_group_members is stripped before the document goes to the
        // server.
        assertFalse(MdmGroupCompatibility.forServer(document, false)!!.getJSONArray("profiles").getJSONObject(0).getJSONObject("settings").has("automatic_group_members"))
        // incoming refuses a document that still carries those members when the flag is false.
        assertThrows(IllegalArgumentException::class.java) { MdmGroupCompatibility.incoming(MdmConfigRevision(document, "current"), document, false) }
    }

    @Test fun referencesFollowDependenciesThroughCycles() {
        // Builds a profile whose settings list the given ids as automatic group members.
        fun profile(id: String, vararg members: String) = JSONObject().put("id", id).put("name", id).put("settings", JSONObject().put("automatic_group_members", JSONArray(members.toList())))
        // g and a depend on each other, so the reference walk has to stop on the cycle.
        val document = JSONObject().put("profiles", JSONArray().put(profile("g", "a")).put(profile("a", "g")))
            .put("multiple", false).put("currentProfileId", "g").put("dns", JSONObject().put("mode", "system").put("profileId", "z"))
        // The cycle alone is complete; with a in the id set, g's dependency on a makes the
        // document incomplete.
        assertFalse(ConfigurationReferences.incomplete(document, emptySet()))
        assertTrue(ConfigurationReferences.incomplete(document, setOf("a")))
        // In system DNS mode the absent profile z is ignored; in tunnel mode it makes the document
        // incomplete.
        assertTrue(ConfigurationReferences.incomplete(document.put("dns", JSONObject().put("mode", "tunnel").put("profileId", "z")), emptySet()))
        // Both an empty network and an empty dns object give the plain id-to-name map.
        listOf(JSONObject(), JSONObject().put("dns", JSONObject())).forEach { network ->
            assertEquals(mapOf("g" to "g"), ConfigurationReferences.names(JSONObject().put("profiles", JSONArray().put(profile("g"))).put("network", network)))
        }
        // g is reported because identities has no entry for it.
        assertEquals(setOf("g"), ConfigurationReferences.missingCredentials(JSONObject().put("profiles", JSONArray().put(profile("g"))), JSONObject().put("identities", JSONObject())))
    }

    @Test fun relayProjectionAndStatus() {
        val config = mobile.Mobile.importVLESSConfig("vless://0b6c1f7e-3d5a-4c1e-9f0a-2b3c4d5e6f70@192.0.2.1:443?type=tcp&security=tls#x")
        val target = JSONObject().put("endpoint", "exit.example:443").put("certificate", "c").put("key", "k")
        // Projecting VLESS profile v onto exit e yields the runtime kept under _exit_runtime.
        val runtime = VlessRelayRuntime.project("v", "e", JSONObject().put("transport", "vless").put("vless_config", config), target).getJSONObject("_exit_runtime")
        val path = runtime.getJSONObject("model").getJSONArray("profiles").getJSONObject(0)
        // The projected path uses the https transport toward the exit target.
        assertEquals("https", path.getString("transport"))
        assertEquals("192.0.2.1:443", runtime.getJSONObject("gateways").getJSONObject(path.getString("id")).getString("underlay_endpoint"))
        // Using the same id for both sides is refused.
        assertThrows(IllegalArgumentException::class.java) { VlessRelayRuntime.project("v", "v", JSONObject(), target) }
        // A running relay with one ready wifi path is reported as degraded.
        VlessRelayStatus.update(runtime, JSONObject().put("running", true).put("connection_id", "bond-7").put("preferred", "p1")
            .put("paths", JSONArray().put(JSONObject().put("profile_id", path.getString("id")).put("network", "wifi").put("ready", true).put("path_id", "p1"))))
        assertEquals("degraded", VlessRelayStatus.snapshot()!!.getString("state"))
        // The generation is taken from connection_id: bond-7 gives 7.
        assertEquals(7, VlessRelayStatus.snapshot()!!.getInt("generation"))
        VlessRelayStatus.update(runtime, JSONObject().put("connection_id", "bond-7"), lost = true)
        // A lost update for the same connection id moves the state to session_lost.
        assertEquals("session_lost", VlessRelayStatus.snapshot()!!.getString("state"))
        // Clears the shared status so that later tests start without a snapshot.
        VlessRelayStatus.clear()
    }

    @Test fun apkTransferAndIdentity() {
        // A redirect from https to an http URL on another host is refused, and a relative location
        // resolves against the original URL.
        assertThrows(IllegalArgumentException::class.java) { ApkTransfer.redirect("https://a.example/x", "http://b.example/y") }
        assertEquals("https://a.example/y", ApkTransfer.redirect("https://a.example/x", "/y"))
        // A declared length of 5 with only 3 bytes available fails.
        assertThrows(IllegalArgumentException::class.java) { ApkTransfer.copyBody("abc".byteInputStream(), java.io.ByteArrayOutputStream(), 5, 10, { true }) {} }
        // With unknown length -1, 11 bytes over the limit of 10 fail.
        assertThrows(IllegalArgumentException::class.java) { ApkTransfer.copyBody(ByteArray(11).inputStream(), java.io.ByteArrayOutputStream(), -1, 10, { true }) {} }
        // A continue check that returns false stops the copy with InterruptedIOException.
        assertThrows(java.io.InterruptedIOException::class.java) { ApkTransfer.copyBody("abc".byteInputStream(), java.io.ByteArrayOutputStream(), -1, 10, { false }) {} }
        // Package x checked against ru.branono.quiclab is refused with the message for an APK of
        // another app.
        val other = assertThrows(IllegalArgumentException::class.java) { ApkDownloads.validateIdentity("x", 82, setOf("s"), "ru.branono.quiclab", 82, 82, setOf("s")) }
        assertEquals("Это APK другого приложения", other.message)
        // Version 83 fails when the sixth argument is 84 and passes when it is 83.
        assertThrows(IllegalArgumentException::class.java) { ApkDownloads.validateIdentity("p", 83, setOf("s"), "p", 82, 84, setOf("s")) }
        ApkDownloads.validateIdentity("p", 83, setOf("s"), "p", 82, 83, setOf("s"))
    }

    @Test fun serverExitViewRules() {
        // A 64-character revision value.
        val rev = "a".repeat(64)
        // Builds a server exit view as JSON text with the given effective exit and one awg choice
        // per id.
        fun view(effective: String, vararg ids: String) = JSONObject().put("revision", rev).put("selected", "").put("effective", effective)
            .put("legacy", false).put("blocked", false).put("pending", false)
            .put("choices", JSONArray(ids.map { JSONObject().put("id", it).put("name", it).put("protocol", "awg") })).toString()
        assertEquals("fra", ServerExitSelection.parse(view("fra", "fra")).effective)
        // The effective exit has to be one of the choices, choice ids must be unique, and the
        // effective exit must not be empty.
        assertThrows(IllegalArgumentException::class.java) { ServerExitSelection.parse(view("ams", "fra")) }
        assertThrows(IllegalArgumentException::class.java) { ServerExitSelection.parse(view("fra", "fra", "fra")) }
        assertThrows(IllegalArgumentException::class.java) { ServerExitSelection.parse(view("", "fra")) }
    }

    @Test fun researchRules() {
        val scope = ResearchScope("vpn_plus_apps", setOf("x"))
        // With mode vpn_plus_apps and first argument 1, the allowed apps are the given v plus the
        // scope's x.
        assertEquals(setOf("v", "x"), ResearchCapturePlan.build(1, setOf("v"), scope).allowedApps)
        // With first argument 2, x given, and the same scope, nothing is excluded.
        assertEquals(emptySet<String>(), ResearchCapturePlan.build(2, setOf("x"), scope).excludedApps)
        // The default scope with first argument 3 does not route all traffic.
        assertFalse(ResearchCapturePlan.build(3, emptySet(), ResearchScope()).allRoutes)
        // An unknown mode is rejected.
        assertThrows(IllegalArgumentException::class.java) { ResearchScope("everything") }
        // json and parse round-trip to an equal scope.
        assertEquals(scope, ResearchScope.parse(scope.json()))
        val bound = state(rights = MdmRights(true, true, true, true, false))
        assertTrue(ResearchSettings.allowed(bound))
        // Under MDM, with the fifth rights value false, the effective mode drops to vpn_only
        // although the scope asks for vpn_plus_apps; standalone research with direct consent keeps
        // vpn_plus_apps.
        assertEquals("vpn_only", ResearchSettings.effectiveScope(bound.copy(researchScope = scope)).mode)
        assertEquals("vpn_plus_apps", ResearchSettings.effectiveScope(bound.copy(binding = null, standaloneResearch = true, standaloneResearchDirect = true, researchScope = scope)).mode)
        // Two package names for one uid are attributed as shared_uid, and for uid 10123 the
        // expected id is 10124.
        val identity = JSONObject(ResearchOwnerLookup.identity(10123, listOf("a", "b"), listOf("A")))
        assertEquals("10124", identity.getString("id"))
        assertEquals("shared_uid", identity.getString("attribution"))
    }

    @Test fun groupHealthReplacesASlowNode() {
        // Members 0 and 1 share the value c1, and member 2 is c2.
        val health = NormalGroupHealth(listOf("c1", "c1", "c2"))
        health.reset(0, 0)
        // With member 0 active, the next candidate is 2, which passes over 1 because 1 has the
        // same value as 0.
        assertEquals(2, health.nextCandidate(0))
        // Active samples of 1000 up to 61 s, against candidate 2 measuring 300 and then 350, make
        // 2 the replacement at 61 000.
        listOf(0L, 20_000L, 40_000L, 61_000L).forEach { health.active(it, 1000.0) }
        health.candidate(2, 50_000, 300.0); health.candidate(2, 60_000, 350.0)
        assertEquals(2, health.replacement(61_000))
        health.active(62_000, 100.0)
        // One fast active sample of 100 at 62 000 removes the replacement.
        assertNull(health.replacement(62_000))
        val posted = mutableListOf<Pair<Double?, Double?>>()
        val prober = NormalGroupProber { it() }
        fun measurement(value: Double) = object : GroupPathMeasurement { override fun measure() = value; override fun cancel() {}; override fun close() {} }
        assertTrue(prober.start({ true }, { measurement(40.0) }, { measurement(Double.NaN) }) { a, b -> posted += a to b })
        while (prober.isBusy()) Thread.sleep(10)
        prober.close()
        // The first measurement 40.0 is posted as is, while the NaN measurement is posted as null.
        assertEquals(listOf<Pair<Double?, Double?>>(40.0 to null), posted)
    }

    @Test fun underlyingNetworkSelection() {
        // The preferred network b is moved to the front of the list.
        assertEquals(listOf("b", "a"), VpnUnderlyingPolicy.select(listOf("a", "b"), setOf("a", "b"), "b"))
        // A single network that is already preferred gives null.
        assertNull(VpnUnderlyingPolicy.select(listOf("a"), setOf("a"), "a"))
        // No candidates give an empty list.
        assertEquals(emptyList<String>(), VpnUnderlyingPolicy.select(emptyList(), setOf("a"), null))
        val selection = VpnUnderlyingSelection<String>()
        // The selection keeps the list from update: refresh gives null while only a is available,
        // and [a, b] once b is too.
        assertNull(selection.update(listOf("a", "b"), setOf("a"), "a"))
        assertNull(selection.refresh(setOf("a"), "c"))
        assertEquals(listOf("a", "b"), selection.refresh(setOf("a", "b"), "c"))
    }

    @Test fun leaseExpiresAndRevokes() {
        var now = 0L
        // A 15-minute lease read through the clock lambda, which gives 900 s remaining at time 0.
        val lease = TemporaryEditorLease(15) { now }
        assertEquals(900L, lease.remainingSeconds())
        // Still valid 500 ms before the 900 000 ms mark, and invalid at the mark.
        now = 899_500; assertTrue(lease.valid())
        now = 900_000; assertFalse(lease.valid())
        // Stays invalid after expiry even when the clock reads 0 again.
        now = 0; assertFalse(lease.valid())
    }
}
