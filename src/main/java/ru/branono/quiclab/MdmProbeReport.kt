/*
 * Selects one saved probe run and turns it into a size-capped report snapshot. It copies only
 * whitelisted fields after checking their types. Schema-1 runs carry flat rows; schema-2 runs
 * carry wifi and cell phases with their own rows. append then adds the snapshot to an outgoing
 * report only if the whole report stays under its byte limit.
 */
package ru.branono.quiclab

import org.json.JSONArray
import org.json.JSONObject

object MdmProbeReport {
  const val SERVER_FLAG = "server_vless_probe_phases_v2"
  const val CAPABILITY = "vless_probe_phases_v2"
  private val header =
    listOf(
      "runId",
      "sourceId",
      "fingerprint",
      "sequence",
      "network",
      "initiator",
      "state",
      "startedAt",
      "finishedAt",
    )
  private val rowFields =
    listOf(
      "id",
      "name",
      "endpoint",
      "serverName",
      "outcome",
      "relayOutcome",
      "echoSucceeded",
      "stage",
      "role",
      "totalMs",
      "echoRttMs",
      "measuredAt",
      "dnsOutcome",
      "tcpOutcome",
      "proxyOutcome",
      "httpsOutcome",
      "httpsStage",
      "exitIpOutcome",
      "exitIpStage",
      "exitIp",
      "exitIpProvider",
    )
  /**
   * Fields named here must hold Int or Long; every other whitelisted field must hold a String.
   */
  private val integers = setOf("sequence", "echoSucceeded", "totalMs", "echoRttMs")

  /**
   * Skips absent and null keys. A wrongly typed value throws IllegalArgumentException: for
   * example, totalMs given as "12" fails. select catches this through runCatching and moves on to
   * the next run.
   */
  private fun copy(
    value: JSONObject,
    keys: List<String>,
  ): JSONObject =
    JSONObject().also {
      keys.forEach { key ->
        if (value.has(key) && !value.isNull(key)) {
          val item = value.get(key)
          require(if (key in integers) item is Int || item is Long else item is String)
          it.put(key, item)
        }
      }
    }

  private fun rows(value: JSONObject): JSONArray {
    val input = value.getJSONArray("rows")
    // Zero rows or more than 256 rows throw, which makes the whole run unusable.
    require(input.length() in 1..256)
    return JSONArray().also {
      for (index in 0 until input.length()) {
        it.put(copy(input.getJSONObject(index), rowFields))
      }
    }
  }

  /**
   * Caps the list at 32 entries. With phases supported and 1 to 256 nodes in total, a combined
   * source goes first, followed by the first 31 sources. Otherwise the first 32 sources are
   * returned unchanged.
   */
  fun catalogue(
    sources: List<ProbeSource>,
    phasesSupported: Boolean,
  ): List<ProbeSource> {
    val all =
      if (phasesSupported && sources.sumOf { it.nodes.size } in 1..256) {
        allProbeSource(sources)
      } else {
        null
      }
    return (if (all == null) sources.take(32) else listOf(all) + sources.take(31))
  }

  /**
   * Returns null unless the state is active, has no cleanup pending and has both rights. Only
   * owned runs whose sourceId and fingerprint match a listed source are considered.
   */
  fun select(
    all: JSONObject,
    sources: List<ProbeSource>,
    state: MdmState,
    phasesSupported: Boolean,
    sequenceSupported: Boolean = false,
  ): JSONObject? {
    if (!state.active || state.cleanupPending || !state.rights.vpn || !state.rights.telemetry) {
      return null
    }
    val active =
      all
        .keys()
        .asSequence()
        .mapNotNull(all::optJSONObject)
        .filter {
          VlessProbePolicy.owns(it, state) &&
            sources.any { source ->
              source.id == it.optString("sourceId") &&
                source.fingerprint == it.optString("fingerprint")
            }
        }
    // Runs are tried newest first by the startedAt string. Any failed check or JSON error skips to
    // the next run, so the result is the newest run that is fully valid.
    return active
      .sortedByDescending { it.optString("startedAt") }
      .firstNotNullOfOrNull { run ->
        runCatching {
          val schema = run.optInt("schema", 1)
          require(
            schema == 1 ||
              schema == 2 &&
              phasesSupported &&
              (
                run.optString("initiator") == "local" ||
                  sequenceSupported && run.optString("initiator") == "mdm"
              ),
          )
          val output = copy(run, header)
          if (schema == 1) {
            output.put("rows", rows(run))
          } else {
            val phases = run.getJSONObject("phases")
            // A schema-2 run needs one or two phases, each keyed wifi or cell and naming that same
            // network.
            require(phases.length() in 1..2)
            val input = JSONObject()
            phases.keys().forEach { key ->
              require(key in listOf("wifi", "cell"))
              val phase = phases.getJSONObject(key)
              require(phase.getString("network") == key)
              input.put(
                key,
                copy(phase, listOf("network", "state", "reason", "startedAt", "finishedAt"))
                  .put("rows", rows(phase)),
              )
            }
            output
              .put("schema", 2)
              .put("network", run.optString("network", "none"))
              .put("phases", input)
          }
          val text = output.toString()
          // The limit is 768 KiB for schema 2 and 512 KiB for schema 1; a larger snapshot is
          // skipped like an invalid run.
          require(text.toByteArray().size <= if (schema == 2) 768 * 1024 else 512 * 1024)
          output
        }.getOrNull()
      }
  }

  fun append(
    out: JSONObject,
    snapshot: JSONObject?,
  ) {
    if (snapshot == null) return
    // The report is tested on a string round-trip copy, so out is changed only if the result fits
    // within 900 KiB. Any existing probeSnapshots value is replaced, not extended.
    val copy = JSONObject(out.toString()).put("probeSnapshots", JSONArray().put(snapshot))
    if (copy.toString().toByteArray().size <= 900 * 1024) {
      out.put("probeSnapshots", copy.getJSONArray("probeSnapshots"))
    }
  }
}
