/*
 * Turns saved probe-run JSON into health states and picks the rows to show for each network.
 * classify gives every row two ProbeHealth values, one from its VLESS outcome fields and one from
 * its relay outcome. networks, phase and rows read both layouts: a run holding a "phases" object
 * keyed by network, and a single-network run carrying its own "network" and "rows". counts and
 * filter group rows only by the VLESS value from classify.
 */
package ru.branono.quiclab

import org.json.JSONObject

object VlessProbePresentation {
    private val neutral = setOf(
        "", "queued", "running", "pending", "canceled", "interrupted", "network_changed", "configuration_changed",
        "permission_denied", "no_network", "budget", "skipped", "not_attempted", "unknown",
    )

    fun classify(row: JSONObject): ProbeAvailability {
        val outcome = row.optString("outcome")
        val vlessHealth = when {
            // An HTTPS success, or an outcome of relay_failed, counts as LIVE for the VLESS side;
            // the relay side is judged separately from relayOutcome.
            row.optString("httpsOutcome") == "success" || outcome in setOf("success", "relay_failed") -> ProbeHealth.LIVE
            outcome in neutral -> ProbeHealth.UNKNOWN
            else -> ProbeHealth.FAILED
        }
        val relayOutcome = row.optString("relayOutcome")
        val relayHealth = when {
            relayOutcome == "success" -> ProbeHealth.LIVE
            // not_applicable becomes UNKNOWN when haConfigured is true, and NOT_APPLICABLE
            // otherwise.
            relayOutcome == "not_applicable" -> if (row.optBoolean("haConfigured")) ProbeHealth.UNKNOWN else ProbeHealth.NOT_APPLICABLE
            relayOutcome in neutral -> ProbeHealth.UNKNOWN
            else -> ProbeHealth.FAILED
        }
        return ProbeAvailability(vlessHealth, relayHealth)
    }

    fun networks(run: JSONObject): List<String> {
        val phases = run.optJSONObject("phases")
        return if (phases != null) listOf("wifi", "cell").filter { phases.has(it) }
        else listOf(run.optString("network")).filter { it.isNotBlank() }
    }

    fun phase(run: JSONObject, network: String): JSONObject? =
        run.optJSONObject("phases")?.optJSONObject(network) ?: run.takeIf { !it.has("phases") && it.optString("network") == network }

    fun rows(run: JSONObject, network: String): List<JSONObject> {
        val array = phase(run, network)?.optJSONArray("rows") ?: return emptyList()
        return buildList { for (index in 0 until array.length()) array.optJSONObject(index)?.let(::add) }
    }

    /**
     * Returns counts as [live, failed, unknown]; the VLESS value is never NOT_APPLICABLE, so no
     * row is left out.
     */
    fun counts(rows: List<JSONObject>): List<Int> = listOf(ProbeHealth.LIVE, ProbeHealth.FAILED, ProbeHealth.UNKNOWN)
        .map { tone -> rows.count { classify(it).vless == tone } }

    /**
     * Codes 1 to 3 pick the same groups, in the same order, as counts; any other value returns a
     * copy of all rows.
     */
    fun filter(rows: List<JSONObject>, filter: Int): List<JSONObject> = when (filter) {
        1 -> rows.filter { classify(it).vless == ProbeHealth.LIVE }
        2 -> rows.filter { classify(it).vless == ProbeHealth.FAILED }
        3 -> rows.filter { classify(it).vless == ProbeHealth.UNKNOWN }
        else -> rows.toList()
    }
}
