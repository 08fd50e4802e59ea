/*
 * Groups probe nodes under a named source. The fingerprint is built from each node's id,
 * configuration and gateway, and sorting makes it independent of node order.
 */
package ru.branono.quiclab

import org.json.JSONException
import org.json.JSONObject

data class ProbeSource(
    val id: String,
    val name: String,
    val nodes: List<ProbeNode>,
) {
    // Hash over the sorted "id:config:gateway" lines of all nodes.
    val fingerprint: String = probeHash(
        nodes.map { node ->
            listOf(node.id, node.config.toString(), node.gateway?.toString().orEmpty()).joinToString(":")
        }.sorted().joinToString("\n"),
    )

    /**
     * The name is cut to 100 characters in the public form.
     */
    @Throws(JSONException::class)
    fun publicJSON(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name.take(100))
        .put("fingerprint", fingerprint)
}
