/*
 * Holds a research mode and a set of package names, checking both in init. Because of this, parse
 * and copy also throw IllegalArgumentException when a value is unacceptable.
 */
package ru.branono.quiclab

import org.json.JSONArray
import org.json.JSONObject

data class ResearchScope(
    val mode: String = "vpn_only",
    val packages: Set<String> = emptySet(),
) {
    init {
        require(
            mode in
                setOf(
                    "vpn_only",
                    "vpn_plus_apps",
                    "all_apps",
                ),
        ) {
            "Неизвестный режим исследования"
        }
        require(
            packages.size <= 2048 &&
                packages.all { it.isNotBlank() && it.length <= 255 && !it.contains('\u0000') },
        )
    }

    /**
     * Packages are sorted so the same set always serializes in the same order.
     */
    fun json(): JSONObject =
        JSONObject()
            .put("mode", mode)
            .put("packages", JSONArray(packages.sorted()))

    fun vpnOnly(): ResearchScope = copy(mode = "vpn_only")

    companion object {
        fun parse(value: JSONObject?): ResearchScope {
            if (value == null) return ResearchScope()
            val array = value.optJSONArray("packages") ?: JSONArray()
            // The length is capped before the list is built; a missing array means no packages,
            // and a missing mode means vpn_only.
            require(array.length() <= 2048)
            return ResearchScope(
                mode = value.optString("mode", "vpn_only"),
                packages = List(array.length()) { array.getString(it) }.toSet(),
            )
        }
    }
}
