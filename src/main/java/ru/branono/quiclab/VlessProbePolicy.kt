/*
 * Holds the decision rules for probe runs: which network kinds to try from a starting kind, and
 * why a cellular phase is blocked. It also decides whether a stored run is still owned and
 * reportable, and how results are rewritten when the cell budget blocks. normalize changes the
 * JSONObject it is given and returns that same object; the other functions only read their
 * arguments.
 */
package ru.branono.quiclab

import org.json.JSONObject

object VlessProbePolicy {
    /**
     * Starting on Wi-Fi plans a later cellular phase, starting on cell plans only cell, and
     * unknown kinds plan nothing.
     */
    fun phasePlan(startKind: String): List<String> = when (startKind) {
        "wifi" -> listOf("wifi", "cell")
        "cell" -> listOf("cell")
        else -> emptyList()
    }

    /**
     * An empty string means not blocked. Budget is checked before permission, so a blocked cell
     * phase reports "budget" even when the run started on cell.
     */
    fun phaseBlockReason(
        kind: String,
        startKind: String,
        reserveAllowed: Boolean,
        budgetBlocked: Boolean
    ): String = if (kind != "cell") {
        ""
    } else if (budgetBlocked) {
        "budget"
    } else if (startKind == "cell" || reserveAllowed) {
        ""
    } else {
        "permission_denied"
    }

    fun pinnedNetworkChanged(available: Boolean): Boolean =
        !available

    /**
     * Runs with no schema field count as version 1.
     */
    fun reportableV1(run: JSONObject): Boolean =
        run.optInt("schema", 1) == 1

    /**
     * Runs not started by "mdm" are owned without further checks. mdm runs need active state, no
     * pending cleanup and both rights, plus a matching binding id, epoch and local generation. A
     * missing ownerEpoch or ownerGeneration reads as -1.
     */
    fun owns(run: JSONObject, state: MdmState): Boolean =
        run.optString("initiator") != "mdm" ||
            (
                state.active &&
                    !state.cleanupPending &&
                    state.rights.vpn &&
                    state.rights.telemetry &&
                    run.optString("ownerBinding") == state.binding?.id &&
                    state.binding?.let {
                        run.optLong("ownerEpoch", -1) == it.epoch &&
                            run.optLong(
                                "ownerGeneration",
                                -1
                            ) == state.localGeneration
                    } == true
                )

    fun normalize(
        result: JSONObject,
        cell: Boolean,
        blocked: Boolean
    ): JSONObject {
        // Only transport, timeout and relay_failed outcomes on a blocked cell run become "budget".
        // Other outcomes are left unchanged.
        if (
            cell &&
            blocked &&
            result.optString("outcome") in listOf(
                "transport",
                "timeout",
                "relay_failed"
            )
        ) {
            result.put("outcome", "budget")
        }
        return result
    }

    /**
     * Changed when the network is unavailable, no current id exists, or the current id differs
     * from the selected one. For example, selected 5, current 5 and available true gives false.
     */
    fun networkChanged(
        selected: Long,
        current: Long?,
        available: Boolean
    ): Boolean =
        !available || current == null || current != selected
}
