/*
 * Decides whether an MDM probe command can run against the saved runs, returning an empty string
 * when it can or an error word otherwise. A start always passes once its kind and mode are valid.
 * A plain retry or cancel fails only on a matching saved run whose schema is not 1. A sequence
 * retry or cancel needs a matching schema-2 run with the same source and fingerprint, owned under
 * the given state.
 */
package ru.branono.quiclab

import org.json.JSONObject

object MdmProbeProtocol {
  const val KIND = "vless_probe_sequence"
  const val CAPABILITY = "vless_probe_sequence_v2"
  const val SERVER_FLAG = "server_vless_probe_sequence_v2"

  fun targetError(
    command: MdmCommand,
    saved: JSONObject,
    state: MdmState,
  ): String {
    val probe = command.probe ?: return "invalid"
    // A sequence command must carry mode "phased"; a plain vless_probe must have an empty or
    // missing mode.
    val sequence = command.kind == KIND
    if (command.kind !in listOf("vless_probe", KIND) ||
      probe.optString("mode") != if (sequence) "phased" else ""
    ) {
      return "invalid"
    }
    val action = probe.optString("action")
    if (action !in listOf("start", "retry", "cancel")) return "invalid"
    if (action == "start") return ""
    // Runs match on runId alone. The first match in iteration order wins, and no match leaves
    // active null, which passes a plain command but rejects a sequence one.
    val active =
      saved
        .keys()
        .asSequence()
        .map(saved::getJSONObject)
        .firstOrNull { it.optString("runId") == probe.optString("runId") }
    return if (!sequence) {
      if (active != null && active.optInt("schema", 1) != 1) {
        "unsupported"
      } else {
        ""
      }
    } else {
      if (
        active != null &&
        active.optInt("schema", 1) == 2 &&
        active.optString("sourceId") == probe.optString("sourceId") &&
        active.optString("fingerprint") == probe.optString("fingerprint") &&
        VlessProbePolicy.owns(active, state)
      ) {
        ""
      } else {
        "configuration_changed"
      }
    }
  }
}
