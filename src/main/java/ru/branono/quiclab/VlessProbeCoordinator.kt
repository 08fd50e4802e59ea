/*
 * Runs VLESS reachability probes over the nodes of one probe source and saves every run snapshot
 * to VlessProbeStore. There are two paths. A direct run takes a single network lease up front and
 * hands each node index to VlessProbeEngine, which calls startProbe. A phased run lets
 * VlessProbeSequence open one lease per phase of the policy's plan, and each node is measured by
 * localProbe. Both paths share activeRun, lease, timer and the natives map, so cancel and the
 * watchdogs can close in-flight native probes from other threads. Every public entry point calls
 * init before it touches the store or the engine.
 */
package ru.branono.quiclab

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import mobile.Mobile
import mobile.TrafficBudget
import mobile.VLESSProbe
import org.json.JSONArray
import org.json.JSONObject

internal object VlessProbeCoordinator {
    private var app: Context? = null
    private lateinit var store: VlessProbeStore
    private var engine: VlessProbeEngine? = null
    private var sequence: VlessProbeSequence? = null
    /**
     * Keyed by "runId:index", this map holds each native probe while it runs so that cancel,
     * cleanup and the phase watchdog can close it and unblock a waiting probe.run.
     */
    private val natives = ConcurrentHashMap<String, VLESSProbe>()
    /**
     * The lease of the network currently in use, or null when none is held; busy() and the phased
     * watchdog read it without a lock.
     */
    @Volatile private var lease: ProbeNetworkLease? = null
    private var source: ProbeSource? = null
    /**
     * Empty when no run is active; probe workers compare it to their own runId and report
     * "canceled" on a mismatch.
     */
    @Volatile private var activeRun = ""
    @Volatile private var started = 0L
    private var timer: ScheduledExecutorService? = null
    /**
     * Set from outside; when it is false and neither service is active, the watchdogs stop the run
     * with "interrupted".
     */
    @Volatile var foreground = false

    @Synchronized
    private fun init(c: Context) {
        // Runs once; store.recover() finishes before the engine can save anything, and the engine
        // callback calls cleanup once a saved run is no longer "running".
        if (app == null) {
            app = c.applicationContext
            store = VlessProbeStore(app!!).also { it.recover() }
            engine = VlessProbeEngine { run ->
                store.save(run)
                if (run.optString("state") != "running") cleanup()
            }
        }
    }

    /**
     * Only a held lease or a busy sequence counts here; start also checks engine.busy()
     * separately.
     */
    fun busy(): Boolean = lease != null || sequence?.busy() == true
    fun results(c: Context): JSONObject { init(c); return store.all() }
    fun sources(c: Context): List<ProbeSource> = VlessProbeSources.list(c)

    @Synchronized
    fun start(
        c: Context,
        id: String,
        action: String = "start",
        previous: String = "",
        initiator: String = "local",
        runId: String = UUID.randomUUID().toString(),
        expected: String = "",
        phased: Boolean = false,
        ownerState: MdmState? = null,
    ): String {
        // Checks run in a fixed order and the first failure returns its status string, so a caller
        // sees "busy" before "duplicate" and both before any configuration check.
        init(c)
        if (busy()) return "busy"
        if (engine!!.busy()) return "busy"
        // Stored runs are keyed by source id, so every stored entry is scanned to reject a runId
        // that was already used.
        val all = store.all()
        val duplicate = all.keys().asSequence().any {
            all.getJSONObject(it).optString("runId") == runId
        }
        if (duplicate) return "duplicate"
        val src = findProbeSource(sources(c), id)
            ?: return "configuration_changed"
        // A source with more than 256 nodes is refused before any network work starts.
        if (src.nodes.size > 256) return "too_many_nodes"
        if (expected.isNotEmpty() && expected != src.fingerprint) {
            return "configuration_changed"
        }
        // An empty initiator needs the VPN service or MDM foreground readiness; a "local"
        // initiator is also accepted while the app is in the foreground.
        if (initiator == "" && !LabVpnService.active &&
            !MdmService.foregroundReady) return "needs_foreground"
        if (initiator == "local" && !foreground && !LabVpnService.active &&
            !MdmService.foregroundReady) return "needs_foreground"
        // A retry must match the stored run for this source on both runId (against previous) and
        // fingerprint, and keeps only the nodes probeRetryIds reports. For example, a stored runId
        // "a" with previous "b" gives "configuration_changed".
        val nodes = if (action == "retry") {
            val old = all.optJSONObject(id)
            if (old == null || old.optString("runId") != previous ||
                old.optString("fingerprint") != src.fingerprint
            ) return "configuration_changed"
            val failed = probeRetryIds(old)
            src.nodes.filter { it.id in failed }
        } else {
            src.nodes
        }
        if (nodes.isEmpty()) return "nothing_to_retry"
        // Local runs return here, so the lease and watchdog setup below applies only to non-local
        // initiators.
        if (initiator == "local") {
            // Local runs always go through the phased sequence.
            return startSequence(c, src, nodes, runId, null)
        }
        // A phased non-local run needs the owner state, because the sequence records and re-checks
        // ownership against it.
        if (phased) {
            return if (ownerState == null) "permission_denied"
                   else startSequence(c, src, nodes, runId, ownerState)
        }
        // The shared fields are set only after the lease is acquired, so a failed acquire leaves
        // the coordinator idle and returns "no_network".
        val selected = try { VlessProbeNetwork.acquire(c) }
            catch (_: Exception) { return "no_network" }
        lease = selected
        activeRun = runId
        source = src
        // Elapsed realtime is monotonic, so the 45-minute limit in the watchdog is not affected by
        // changes to the wall clock.
        started = SystemClock.elapsedRealtime()
        val directHost = src.nodes.firstOrNull()?.gateway?.optString("control_url").orEmpty()
        val probeOrigin = if (initiator == "local" &&
            directHost.startsWith("https://")) {
            "https://${URI(directHost).rawAuthority}"
        } else {
            MdmStore(c).read().binding?.endpoint.orEmpty()
        }
        val probeTarget = probeOrigin.trimEnd(*charArrayOf()) + "/api/v1/probe/echo"
        val targetCa = if (initiator == "local" && directHost.startsWith(probeOrigin)) {
            src.nodes.firstOrNull()?.gateway?.optString("").orEmpty()
        } else {
            ""
        }
        val run = JSONObject()
            .put("runId", runId)
            .put("sourceId", src.id)
            .put("fingerprint", src.fingerprint)
            .put("sequence", 0)
            .put("network", selected.kind)
            .put("initiator", initiator)
            .put("state", "running")
            .put("startedAt", Instant.now().toString())
            .put("rows", JSONArray(nodes.map { it.publicRow() }))
        // The owner binding, epoch and generation are stored in the run so that
        // VlessProbePolicy.owns can later compare them with the current MDM state.
        if (initiator == "") {
            val owner = MdmStore(c).read()
            run.put("ownerBinding", owner.binding?.id)
                .put("ownerEpoch", owner.binding?.epoch)
                .put("ownerGeneration", owner.localGeneration)
        }
        // The watchdog first runs after 1 s and then every 2 s, and the first matching reason
        // wins. The time limit is 45 × 60 000 = 2 700 000 ms of elapsed time. Every throwable is
        // swallowed because an exception thrown out of a scheduleAtFixedRate task suppresses all
        // later runs.
        timer = Executors.newSingleThreadScheduledExecutor().also { scheduler ->
            scheduler.scheduleAtFixedRate({
                try {
                    if (engine!!.snapshot()?.optString("state") != "running") return@scheduleAtFixedRate
                    val reason = when {
                        SystemClock.elapsedRealtime() - started > 45 * 60_000L -> "interrupted"
                        // The policy receives the leased network's handle, the handle of the
                        // network selected now, and whether the leased network still has
                        // capabilities.
                        VlessProbePolicy.networkChanged(
                            selected.network.networkHandle,
                            VlessProbeNetwork.selected(c)?.networkHandle,
                            c.getSystemService(ConnectivityManager::class.java)
                                .getNetworkCapabilities(selected.network) != null,
                        ) -> "network_changed"
                        initiator == "" &&
                            !VlessProbePolicy.owns(run, MdmStore(c).read()) -> "permission_denied"
                        !foreground && !LabVpnService.active &&
                            !MdmService.foregroundReady -> "interrupted"
                        findProbeSource(sources(c), src.id)?.fingerprint !=
                            src.fingerprint -> "configuration_changed"
                        else -> ""
                    }
                    // cancel is synchronized and also checks activeRun, so a tick that races with
                    // a normal finish changes nothing.
                    if (reason.isNotEmpty()) cancel(runId, reason)
                } catch (_: Throwable) {}
            }, 1, 2, TimeUnit.SECONDS)
        }
        // The engine supplies the node index to startProbe; the coordinator reports "queued"
        // without waiting for any probe.
        engine!!.start(run) {
            startProbe(
                nodes, selected, runId, probeTarget, targetCa, c, it,
            )
        }
        return "queued"
    }

    /**
     * Probes one node of a direct run; a single 20-second deadline covers name resolution and the
     * native probe together.
     */
    private fun startProbe(
        nodes: List<ProbeNode>,
        selected: ProbeNetworkLease,
        runId: String,
        target: String,
        targetCa: String,
        c: Context,
        index: Int,
    ): JSONObject {
        val n = nodes[index]
        val probeId = "$runId:$index"
        val deadline = SystemClock.elapsedRealtime() + 20_000L
        var guard: ScheduledFuture<*>? = null
        var native: VLESSProbe? = null
        return try {
            // On a cellular lease whose budget is already blocked, the node is reported as
            // "budget" before any resolution or traffic.
            if (selected.kind == "cell" &&
                JSONObject(selected.budget.snapshot()).optBoolean("blocked")
            ) {
                return JSONObject().put("outcome", "budget")
            }
            // The node's config is copied through its JSON text, so writing the Endpoint does not
            // change the shared node.
            val config = JSONObject(n.config.toString())
            // The endpoint is split at its last colon, so "[2001:db8::1]:443" gives host
            // "2001:db8::1" and port "443"; an IPv6 result is bracketed again below.
            val host = n.endpoint.substringBeforeLast(':').removeSurrounding("[", "]")
            val port = n.endpoint.substringAfterLast(':')
            val ip = selected.resolve(host, deadline)
            if (Thread.currentThread().isInterrupted) {
                return JSONObject().put("outcome", "canceled")
            }
            val address = if (ip.contains(':')) "[$ip]:$port" else "$ip:$port"
            config.put("Endpoint", address)
            val probe = Mobile.newVLESSProbe(
                config.toString(), selected.binder, selected.budget, selected.kind,
            )
            native = probe
            // The probe is registered before activeRun is checked, so a cancel that lands in
            // between either sees the probe in natives or is seen by this check.
            natives[probeId] = probe
            if (activeRun != runId || Thread.currentThread().isInterrupted) {
                probe.close()
                return JSONObject().put("outcome", "canceled")
            }
            // Closing the native probe at the deadline unblocks a hung run.
            guard = timer?.schedule(Runnable { native?.close() },
                (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L),
                TimeUnit.MILLISECONDS,
            )
            val options = JSONObject().put("target", target)
            if (targetCa.isNotEmpty()) options.put("", targetCa)
            n.gateway?.let { gateway -> options.put("gateway", gateway) }
            // probe.run blocks until the native probe finishes or is closed by the guard or by
            // cancel.
            val raw = JSONObject(probe.run(options.toString()))
            // A result that arrives after the deadline is relabelled "timeout" even if the native
            // probe reported success.
            if (SystemClock.elapsedRealtime() >= deadline) {
                raw.put("outcome", "timeout")
            }
            // Normalisation is told whether this is a cellular lease and whether its budget is
            // blocked at the moment of measuring.
            VlessProbePolicy.normalize(
                raw,
                selected.kind == "cell",
                JSONObject(selected.budget.snapshot()).optBoolean("blocked"),
            ).put("measuredAt", Instant.now().toString())
        } catch (_: UnknownHostException) {
            // DNS failed, so the later stages were never attempted.
            JSONObject()
                .put("outcome", "dns")
                .put("dnsOutcome", "dns")
                .put("tcpOutcome", "not_attempted")
                .put("httpsOutcome", "not_attempted")
                .put("exitIpOutcome", "not_attempted")
                .put("measuredAt", Instant.now().toString())
        } catch (_: SocketTimeoutException) {
            // A socket timeout and an interrupt each map to a fixed outcome, and any other
            // exception goes to failureOutcome.
            JSONObject().put("outcome", "timeout")
        } catch (_: InterruptedException) {
            JSONObject().put("outcome", "canceled")
        } catch (_: Exception) {
            failureOutcome(selected)
        } finally {
            // The guard is cancelled without interrupting the worker. The probe is closed and
            // deregistered whatever the outcome, and the budget checkpoint runs even on failure.
            guard?.cancel(false)
            native?.close()
            natives.remove(probeId)
            try { VpnBudgetRun.sharedForContext(c).checkpoint() } catch (_: Throwable) {}
        }
    }

    /**
     * Returns true only if the sequence or the engine accepted the cancel; an unknown or finished
     * run id returns false.
     */
    @Synchronized
    fun cancel(id: String, reason: String = "canceled"): Boolean {
        // For an active sequence run, activeRun is cleared first so that workers see the mismatch.
        // The natives are copied before cancelling so that probes still running are closed.
        if (sequence?.snapshot()?.optString("runId") == id &&
            sequence?.active() == true) {
            activeRun = ""
            val snapshot = natives.values.toList()
            val changed = sequence!!.cancel(id, reason)
            closeAll(snapshot)
            return changed
        }
        val current = engine?.snapshot()
        // The engine path also requires activeRun to equal the id, so a run already being cleaned
        // up is not cancelled twice.
        if (current != null && current.optString("runId") == id &&
            current.optString("state") == "running" && activeRun == id) {
            val snapshot = natives.values.toList()
            val changed = engine?.cancel(id, reason) == true
            if (changed) {
                activeRun = ""
                closeAll(snapshot)
            }
            return changed
        }
        return false
    }

    // Phased run: the sequence opens one network lease per phase of the
    // policy's plan, and a watchdog cancels the run or the running phase.
    private fun startSequence(
        c: Context,
        src: ProbeSource,
        nodes: List<ProbeNode>,
        runId: String,
        owner: MdmState? = null,
    ): String {
        // The kind of the currently selected network decides the phase plan, and no selected
        // network means the run never starts.
        val first = VlessProbeNetwork.selectedKind(c) ?: return "no_network"
        val run = JSONObject()
            .put("runId", runId)
            .put("sourceId", src.id)
            .put("fingerprint", src.fingerprint)
            .put("initiator", if (owner == null) "local" else "")
            .put("startedAt", Instant.now().toString())
            .put("rows", JSONArray(nodes.map { it.publicRow() }))
        if (owner != null) {
            run.put("ownerBinding", owner.binding?.id)
               .put("ownerEpoch", owner.binding?.epoch)
               .put("ownerGeneration", owner.localGeneration)
        }
        // Ownership is checked again against a fresh MdmStore read on each call; local runs, with
        // no owner, always pass.
        fun ownerOk(): Boolean = owner == null ||
            VlessProbePolicy.owns(run, MdmStore(c).read())
        // Reason a phase on this network may not run; empty when it may.
        fun block(kind: String, meter: TrafficBudget? = null): String {
            // The reserve setting and the meter's blocked flag are read again on every call, so a
            // phase can become blocked while it is running.
            val reserve = VpnReserveSettings.allowed(c, 0, false)
            val blocked = meter != null &&
                JSONObject(meter.snapshot()).optBoolean("blocked")
            return VlessProbePolicy.phaseBlockReason(kind, first, reserve, blocked)
        }
        // Ownership is checked before activeRun or the sequence is set, so a denied run leaves no
        // state behind.
        if (!ownerOk()) return "permission_denied"
        activeRun = runId
        started = SystemClock.elapsedRealtime()
        // Every sequence snapshot is saved; when the state leaves "running", the run marker and
        // watchdog are cleared here, while each phase's closer releases its own lease.
        val serial = VlessProbeSequence { snap ->
            store.save(snap)
            if (snap.optString("state") != "running") {
                activeRun = ""
                timer?.shutdownNow()
                timer = null
            }
        }
        sequence = serial
        // The phased watchdog ticks every second and first checks run-wide reasons, which cancel
        // the whole run.
        timer = Executors.newSingleThreadScheduledExecutor().also { scheduler ->
            scheduler.scheduleAtFixedRate({
                try {
                    if (!serial.active()) return@scheduleAtFixedRate
                    val reason = when {
                        !ownerOk() -> "permission_denied"
                        SystemClock.elapsedRealtime() - started > 45 * 60_000L -> "interrupted"
                        !foreground && !LabVpnService.active &&
                            !MdmService.foregroundReady -> "interrupted"
                        findProbeSource(sources(c), src.id)?.fingerprint !=
                            src.fingerprint -> "configuration_changed"
                        else -> ""
                    }
                    if (reason.isNotEmpty()) {
                        cancel(runId, reason)
                        return@scheduleAtFixedRate
                    }
                    // Stop the running phase once its network is blocked or gone.
                    val at = lease ?: return@scheduleAtFixedRate
                    // A policy block reason takes precedence; only when there is none is the
                    // leased network checked for availability.
                    val stopping = block(at.kind, at.budget).ifEmpty {
                        if (!VlessProbeNetwork.available(c, at.network, at.kind)) "network_changed" else ""
                    }
                    if (stopping.isEmpty()) return@scheduleAtFixedRate
                    val snapshot = natives.values.toList()
                    // Natives are closed only if the sequence actually stopped the phase for this
                    // network kind.
                    if (serial.cancelPhase(stopping, at.kind)) {
                        closeAll(snapshot)
                    }
                } catch (_: Throwable) {
                }
            }, 1, 1, TimeUnit.SECONDS)
        }
        // The sequence gets the run, the policy's phase plan, an ownership predicate and a factory
        // that builds one ProbePhase per network kind.
        serial.start(
            run,
            VlessProbePolicy.phasePlan(first),
            { ownerOk() },
            { kind ->
                val skipped = block(kind)
                if (skipped.isNotEmpty()) {
                    throw ProbePhaseSkipped(skipped)
                }
                val selected = try {
                    // While acquire waits, the callback throws a skip if the phase becomes
                    // blocked. It returns true once the sequence is inactive or ownership is lost,
                    // and false otherwise.
                    VlessProbeNetwork.acquire(c, kind) {
                        if (serial.active() && ownerOk()) {
                            val stopped = block(kind)
                            if (stopped.isNotEmpty()) {
                                throw ProbePhaseSkipped(stopped)
                            }
                            false
                        } else {
                            true
                        }
                    }
                } catch (stopped: ProbePhaseSkipped) {
                    throw stopped
                } catch (e: Exception) {
                    throw ProbePhaseSkipped(
                        if (e.message == "budget") "budget" else "no_network",
                    )
                }
                // The lease is published so that the watchdog can check this phase's network and
                // meter.
                lease = selected
                ProbePhase(
                    { index ->
                        val denied = block(kind, selected.budget).ifEmpty {
                            if (VlessProbeNetwork.available(c, selected.network, kind)) "" else "network_changed"
                        }
                        if (denied.isNotEmpty()) {
                            JSONObject().put("outcome", denied)
                        } else {
                            localProbe(
                                c, runId, nodes[index], selected, index,
                                owner?.binding?.endpoint,
                            ) { ownerOk() }
                        }
                    },
                    {
                        // The lease field is cleared only if it still holds this phase's lease, so
                        // a later phase's lease is not dropped.
                        try {
                            selected.close()
                        } finally {
                            if (lease === selected) lease = null
                        }
                    },
                )
            },
        )
        return "queued"
    }

    /**
     * Probes one node of a phased run. Unlike startProbe, it has no budget pre-check but consults
     * allowed() before resolving, after resolving and after creating the native probe.
     */
    private fun localProbe(
        c: Context,
        runId: String,
        n: ProbeNode,
        selected: ProbeNetworkLease,
        index: Int,
        targetOrigin: String? = null,
        allowed: () -> Boolean = { true },
    ): JSONObject {
        val probeId = "$runId:$index"
        val deadline = SystemClock.elapsedRealtime() + 20_000L
        var guard: ScheduledFuture<*>? = null
        var native: VLESSProbe? = null
        return try {
            if (activeRun != runId || !allowed()) {
                return JSONObject().put("outcome", "canceled")
            }
            val config = JSONObject(n.config.toString())
            val host = n.endpoint.substringBeforeLast(':').removeSurrounding("[", "]")
            val port = n.endpoint.substringAfterLast(':')
            val ip = selected.resolve(host, deadline)
            if (Thread.currentThread().isInterrupted || !allowed()) {
                return JSONObject().put("outcome", "canceled")
            }
            val address = if (ip.contains(':')) "[$ip]:$port" else "$ip:$port"
            config.put("Endpoint", address)
            val probe = Mobile.newVLESSProbe(
                config.toString(), selected.binder, selected.budget, selected.kind,
            )
            native = probe
            natives[probeId] = probe
            if (activeRun != runId || Thread.currentThread().isInterrupted || !allowed()) {
                return JSONObject().put("outcome", "canceled")
            }
            // Closing the native probe at the deadline unblocks a hung run.
            guard = timer?.schedule(Runnable { native?.close() },
                (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L),
                TimeUnit.MILLISECONDS,
            )
            val directHost = n.gateway?.optString("control_url").orEmpty()
            val origin = targetOrigin ?: if (directHost.startsWith("https://")) {
                "https://${URI(directHost).rawAuthority}"
            } else {
                MdmStore(c).read().binding?.endpoint.orEmpty()
            }
            val options = JSONObject()
                .put("target", origin.trimEnd(*charArrayOf()) + "/api/v1/probe/echo")
            if (targetOrigin == null && directHost.startsWith("https://")) {
                options.put("", n.gateway?.optString("").orEmpty())
            }
            n.gateway?.let { gateway -> options.put("gateway", gateway) }
            val raw = JSONObject(probe.run(options.toString()))
            // As in startProbe, a result that arrives after the 20-second deadline is reported as
            // "timeout".
            if (SystemClock.elapsedRealtime() >= deadline) {
                raw.put("outcome", "timeout")
            }
            VlessProbePolicy.normalize(
                raw,
                selected.kind == "cell",
                JSONObject(selected.budget.snapshot()).optBoolean("blocked"),
            ).put("measuredAt", Instant.now().toString())
        } catch (_: UnknownHostException) {
            // DNS failed, so the later stages were never attempted.
            JSONObject()
                .put("outcome", "dns")
                .put("dnsOutcome", "dns")
                .put("tcpOutcome", "not_attempted")
                .put("httpsOutcome", "not_attempted")
                .put("exitIpOutcome", "not_attempted")
                .put("measuredAt", Instant.now().toString())
        } catch (_: SocketTimeoutException) {
            JSONObject().put("outcome", "timeout")
        } catch (_: InterruptedException) {
            JSONObject().put("outcome", "canceled")
        } catch (_: Exception) {
            failureOutcome(selected)
        } finally {
            guard?.cancel(false)
            native?.close()
            natives.remove(probeId)
            try { VpnBudgetRun.sharedForContext(c).checkpoint() } catch (_: Throwable) {}
        }
    }

    /**
     * A generic failure counts as "budget" only on a cellular lease whose meter is blocked, and as
     * "transport" otherwise.
     */
    private fun failureOutcome(selected: ProbeNetworkLease) =
        JSONObject().put(
            "outcome",
            if (selected.kind == "cell" &&
                JSONObject(selected.budget.snapshot()).optBoolean("blocked")) {
                "budget"
            } else {
                "transport"
            },
        )

    /**
     * Each close is isolated, so one probe that throws does not stop the others from being closed.
     */
    private fun closeAll(probes: Collection<VLESSProbe>) {
        probes.forEach {
            try { it.close() } catch (_: Throwable) {}
        }
    }

    /**
     * Called from the engine callback once a direct run stops. It clears the run marker, stops the
     * watchdog and closes every registered native probe.
     */
    private fun cleanup() {
        activeRun = ""
        timer?.shutdownNow()
        timer = null
        closeAll(natives.values)
        val old = lease
        // The lease is closed on a separate thread only after the engine has stopped, so no worker
        // is still using it. The field is cleared only if no newer lease replaced it.
        Thread({
            engine?.awaitStopped()
            try { old?.close() } catch (_: Throwable) {}
            if (lease === old) lease = null
        }, "probe-cleanup").start()
    }
}
