/*
 * Decides which VPN profiles and transports a runtime JSON document lets the user pick, and
 * applies those picks to it. allows gates everything on the profile-selection policy, transports
 * filters the candidates against declared transports, endpoints and identity keys, and
 * selectTransport rewrites a profile's settings while saving its untouched baseline under
 * localTransports. carry moves the policy into a new document, then reapplies the earlier local
 * profile and transport choices only when the server's profile and revision are unchanged.
 */
package ru.branono.quiclab

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MdmProfileSelection {
    /**
     * True only when every needed object exists, vpn_profiles is not flagged multiple, the policy
     * is enabled and id appears in profileIds. A null or incomplete runtime yields false.
     */
    fun allows(runtime: JSONObject?, id: String): Boolean {
        if (runtime == null) return false
        val preferences = runtime.optJSONObject("preferences") ?: return false
        val catalog = preferences.optJSONObject("vpn_profiles") ?: return false
        val selection = runtime.optJSONObject("profileSelection") ?: return false
        val ids = selection.optJSONArray("profileIds") ?: return false
        if (catalog.optBoolean("multiple") || !selection.optBoolean("enabled")) return false
        return (0 until ids.length()).any { ids.optString(it) == id }
    }

    /**
     * Maps the id to its preferences key: "default" reads "vpn", "office" reads "vpn_office".
     * Returns null if either level is missing.
     */
    private fun settings(runtime: JSONObject, id: String): JSONObject? {
        val preferences = runtime.optJSONObject("preferences") ?: return null
        return preferences.optJSONObject(
            if (id == "default") "vpn" else "vpn_$id"
        )
    }

    /**
     * A per-kind key wins. For kind "quic", a non-blank quic_endpoint is used. Otherwise endpoint
     * is used only when transport is "quic", else the result is blank.
     */
    private fun endpoint(p: JSONObject, kind: String): String {
        val explicit = p.optString("${kind}_endpoint")
        return explicit.ifBlank {
            if (p.optString("transport") == kind) p.optString("endpoint") else ""
        }
    }

    fun transports(runtime: JSONObject?, id: String): List<String> {
        if (!allows(runtime, id)) return emptyList()
        val baseline = runtime!!.optJSONObject("localTransports")
            ?.optJSONObject(id)
            ?.optJSONObject("baseline")
        // A stored baseline takes precedence over the live settings, so endpoints come from the
        // profile as it was before any local switch.
        val p = baseline ?: settings(runtime, id) ?: return emptyList()
        val keys = runtime.optJSONObject("identities")?.optJSONObject(id) ?: return emptyList()
        val declared = p.optJSONArray("available_transports")
        // Without available_transports, a profile on "https" or "quic" may use either of them,
        // while one on "awg" allows only "awg".
        val fallback = if (p.optString("transport") in listOf("quic", "https")) {
            listOf("quic", "https")
        } else {
            listOf(p.optString("transport"))
        }
        return listOf("quic", "https", "awg").filter {
            val allowed = declared?.let { values ->
                (0 until values.length()).any { index -> values.optString(index) == it }
            } ?: (it in fallback)
            // Each candidate also needs an endpoint, plus either an awg_config or both a
            // certificate and a key in the profile's identity.
            allowed && endpoint(p, it).isNotBlank() && when (it) {
                "awg" -> keys.optString("awg_config").isNotBlank()
                else -> keys.optString("certificate").isNotBlank() &&
                    keys.optString("key").isNotBlank()
            }
        }
    }

    @Throws(JSONException::class)
    fun selectTransport(runtime: JSONObject, id: String, kind: String) {
        // Checking first means the settings lookup below runs only for a profile that passed
        // allows.
        if (kind !in transports(runtime, id)) {
            throw IllegalStateException("MDM не разрешает этот транспорт или в профиле нет адреса/ключей")
        }
        val p = settings(runtime, id)!!
        val choices = runtime.optJSONObject("localTransports") ?: JSONObject().also {
            runtime.put("localTransports", it)
        }
        val previous = choices.optJSONObject(id)
        // Keeping the first baseline means repeated switches all derive from the original settings
        // rather than an already rewritten copy.
        val baseline = previous?.optJSONObject("baseline") ?: JSONObject(p.toString())
        choices.put(id, JSONObject()
            .put("transport", kind)
            .put("baseline", baseline)
            .put(
                "identity",
                JSONObject(runtime.getJSONObject("identities").getJSONObject(id).toString())
            ))
        // The live settings are edited in place, and the endpoint is taken from the baseline for
        // the chosen kind.
        p.put("endpoint", endpoint(baseline, kind)).put("transport", kind)
    }

    /**
     * Deep equality that ignores key order but keeps array order. Other values are compared with
     * ==.
     */
    private fun same(a: Any?, b: Any?): Boolean {
        if (a is JSONObject && b is JSONObject) {
            val ka = a.keys().asSequence().toSet()
            val kb = b.keys().asSequence().toSet()
            return ka == kb && ka.all { same(a.opt(it), b.opt(it)) }
        }
        if (a is JSONArray && b is JSONArray) {
            return a.length() == b.length() && (0 until a.length()).all {
                same(a.opt(it), b.opt(it))
            }
        }
        return a == b
    }

    @Throws(JSONException::class)
    fun carry(doc: JSONObject, previous: JSONObject, next: JSONObject) {
        val policy = doc.optJSONObject("profileSelection")
        if (policy != null) {
            next.put("profileSelection", JSONObject(policy.toString()))
        }
        // getString throws JSONException when currentProfileId is absent.
        val server = doc.getString("currentProfileId")
        next.put("serverSelectedProfile", server)
        val old = previous.optJSONObject("profileSelection")
        val selected = previous.optJSONObject("preferences")
            ?.optJSONObject("vpn_profiles")
            ?.optString("current")
            .orEmpty()
        // The earlier current profile survives only when the policy was and still is enabled, with
        // the same server profile and revision.
        if (old?.optBoolean("enabled") == true &&
            policy != null &&
            previous.optString("serverSelectedProfile") == server &&
            old.optLong("serverRevision") == policy.optLong("serverRevision") &&
            allows(next, selected)
        ) {
            next.getJSONObject("preferences")
                .getJSONObject("vpn_profiles")
                .put("current", selected)
        }
        if (old?.optBoolean("enabled") != true ||
            policy?.optBoolean("enabled") != true ||
            previous.optString("serverSelectedProfile") != server ||
            old.optLong("serverRevision") != policy.optLong("serverRevision")
        ) return
        val choices = previous.optJSONObject("localTransports") ?: return
        for (id in choices.keys().asSequence().toList()) {
            val choice = choices.getJSONObject(id)
            val transport = choice.optString("transport")
            // Any server change to the profile's settings or identity drops the local choice,
            // leaving the server's transport in place.
            if (!same(choice.optJSONObject("baseline"), settings(next, id))) continue
            if (!same(choice.optJSONObject("identity"), next.optJSONObject("identities")?.optJSONObject(id))) continue
            if (transport in transports(next, id)) selectTransport(next, id, transport)
        }
    }
}
