/*
 * Executes MDM probe commands through VlessProbeCoordinator and adds probe state to outgoing
 * telemetry. execute tests rights, binding and epoch, expiry, server support, any earlier outcome,
 * the action, the target and the background restriction in that order. Each outcome is logged as a
 * command_result event through record. Before running a probe it stores "interrupted" under
 * probes_done and later overwrites that with the result, so a repeated command id returns the
 * stored outcome instead of running again.
 */
package ru.branono.quiclab

import android.content.Context
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object MdmProbeControl {
    fun execute(
        c: Context,
        state: MdmState,
        command: MdmCommand,
        now: Instant,
        allowStart: Boolean = true,
    ): String {
        val store = MdmStore(c)
        val current = store.read()
        // A localGeneration that differs from the caller's state means the state changed after the
        // caller read it, and the command is denied.
        val denied = !current.active || current.cleanupPending || !current.rights.vpn || !current.rights.telemetry || current.localGeneration != state.localGeneration
        val bindingMismatch = current.binding?.id != command.bindingId
        val epochMismatch = current.binding?.epoch != command.epoch
        // Expired when now is at or past expiresAt, or when issuedAt lies more than 30 s ahead.
        // For example, issuedAt = now+31s counts as expired.
        val expired = !now.isBefore(command.expiresAt) || command.issuedAt.isAfter(now.plusSeconds(30L))
        // Every probe needs server_vless_probe_v1. Commands of MdmProbeProtocol.KIND also need
        // both the protocol flag and the report flag.
        val unsupported = !store.document().optBoolean("server_vless_probe_v1") ||
            (command.kind == MdmProbeProtocol.KIND && (
                !store.document().optBoolean(MdmProbeProtocol.SERVER_FLAG) ||
                    !store.document().optBoolean(MdmProbeReport.SERVER_FLAG)
            ))
        // The first matching branch wins, so denied takes precedence over stale_epoch, and so on
        // down the list.
        val error = when {
            denied -> "permission_denied"
            bindingMismatch || epochMismatch -> "stale_epoch"
            expired -> "expired"
            unsupported -> "unsupported"
            else -> ""
        }
        if (error.isNotEmpty()) return record(c, command, error)
        // The stored entry still reads "interrupted" if an earlier run never wrote its result.
        store.document().optJSONObject("probes_done")?.optJSONObject(command.id)?.also {
            return record(c, command, it.optString("result", "interrupted"))
        }
        val probe = command.probe ?: return record(c, command, "invalid")
        val action = probe.optString("action")
        if (action !in listOf("start", "retry", "cancel")) {
            return record(c, command, "invalid")
        }
        // "start" checks the target against an empty object, while retry and cancel check it
        // against the stored probes.
        val ports = if (action == "start") JSONObject() else VlessProbeStore(c).all()
        MdmProbeProtocol.targetError(
            command,
            ports,
            current,
        ).takeIf { it.isNotEmpty() }?.let { return record(c, command, it) }
        // Cancel is still allowed when starting in the background is not.
        if (!allowStart && action != "cancel") return record(c, command, "background_restricted")
        store.edit { root ->
            val done = root.optJSONObject("probes_done") ?: JSONObject()
            // Drops entries whose "until" time has passed. After pruning, check throws if 1000 or
            // more entries remain.
            done.keys().asSequence().toList().forEach { id -> if (done.getJSONObject(id).optLong("until") < now.epochSecond) done.remove(id) }
            check(done.length() < 1_000)
            // "until" is expiresAt plus one day. For example, expiresAt=1000 gives until=87400.
            done.put(command.id, JSONObject().put("result", "interrupted").put("until", command.expiresAt.plusSeconds(24 * 60 * 60L).epochSecond))
            root.put("probes_done", done)
        }
        // Any exception from cancel or start becomes "probe_failed".
        val result = try {
            if (action == "cancel") if (VlessProbeCoordinator.cancel(probe.optString("runId"))) "canceled" else "not_running"
            else VlessProbeCoordinator.start(
                c,
                probe.getString("sourceId"),
                action,
                probe.optString("runId"),
                "mdm",
                command.id,
                probe.getString("fingerprint"),
                command.kind == MdmProbeProtocol.KIND,
                current,
            )
        } catch (_: Exception) { "probe_failed" }
        // Replaces the "interrupted" placeholder that was written before the run.
        store.edit { root -> root.getJSONObject("probes_done").getJSONObject(command.id).put("result", result) }
        return record(c, command, result)
    }

    private fun record(c: Context, command: MdmCommand, result: String): String {
        MdmVpnControl.event(c, "command_result", result, probeId = command.id)
        return result
    }

    fun report(c: Context, state: MdmState, out: JSONObject) {
        // Writes nothing unless the VPN and telemetry rights are both held and the server
        // advertises probe support.
        if (!state.rights.vpn || !state.rights.telemetry || !MdmStore(c).document().optBoolean("server_vless_probe_v1")) return
        val capabilities = MdmStore(c).document()
        val sources = MdmProbeReport.catalogue(
            VlessProbeCoordinator.sources(c),
            capabilities.optBoolean(MdmProbeReport.SERVER_FLAG),
        )
        out.put("probeSources", JSONArray(sources.map { it.publicJSON() }))
        MdmProbeReport.append(out, MdmProbeReport.select(
            VlessProbeCoordinator.results(c),
            sources,
            state,
            capabilities.optBoolean(MdmProbeReport.SERVER_FLAG),
            capabilities.optBoolean(MdmProbeProtocol.SERVER_FLAG),
        ))
    }
}
