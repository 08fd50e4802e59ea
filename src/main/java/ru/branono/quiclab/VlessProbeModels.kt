/*
 * Hashes strings to lowercase hex SHA-256 and looks up a probe source by id. A reserved id returns
 * a merged source built from all nodes.
 */
package ru.branono.quiclab

import java.security.MessageDigest

const val ALL_PROBE_SOURCE_ID = "__all_vless_sources__"
fun probeHash(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
fun findProbeSource(sources: List<ProbeSource>, id: String): ProbeSource? = if (id == ALL_PROBE_SOURCE_ID) allProbeSource(sources) else sources.firstOrNull { it.id == id }

fun allProbeSource(sources: List<ProbeSource>): ProbeSource? {
    // Node ids are hashed from the source id and node id, so equal node ids in different sources
    // stay distinct.
    val nodes = sources.flatMap { source -> source.nodes.map { node -> node.copy(id = probeHash("${source.id}:${node.id}"), name = source.name) } }
    if (nodes.isEmpty()) return null
    return ProbeSource(ALL_PROBE_SOURCE_ID, "Все VLESS-источники", nodes)
}
