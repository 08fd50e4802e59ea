/*
 * Tracks latency of the active node and of probed candidates to decide when and where to switch
 * within a group. reset fixes the active index and builds a probe queue of the other indices,
 * grouped by connection string. active and candidate feed samples, nextCandidate picks what to
 * probe next, and replacement names a switch target once the active node counts as degraded.
 */
package ru.branono.quiclab

/**
 * Node health scheduler for a group of connections.
 *
 * Node selection inside a group is round-robin.
 */
class NormalGroupHealth(private val connections: List<String>) {
    private data class Sample(val at: Long, val ms: Double)

    private val samples = Array(connections.size) { ArrayDeque<Sample>() }
    private var current = 0
    private var selectedAt = 0L
    private var activeSample: Sample? = null
    private var slowSince: Long? = null
    private var slowCount = 0
    private var queue: List<List<Int>> = emptyList()
    private var nodeCursors = IntArray(0)
    private var connectionCursor = 0

    init {
        require(connections.size in 1..4096 && connections.none { it.isBlank() })
    }

    fun reset(index: Int, now: Long) {
        require(index in connections.indices)
        current = index
        selectedAt = now
        activeSample = null
        slowSince = null
        slowCount = 0
        samples.forEach(ArrayDeque<Sample>::clear)
        // Groups that share the active node's connection string sort last, since false orders
        // before true. With a single connection the queue is empty and nextCandidate returns null.
        val byKey = connections.indices
            .filter { it != current }
            .groupBy { connections[it] }
            .entries
            .sortedBy { it.key == connections[current] }
        queue = byKey.map(Map.Entry<String, List<Int>>::value)
        connectionCursor = 0
        nodeCursors = IntArray(queue.size)
    }

    fun active(now: Long, durationMs: Double?) {
        val previous = activeSample
        if (!durationMs.valid()) {
            activeSample = null
            slowSince = null
            slowCount = 0
            return
        }
        activeSample = Sample(now, durationMs!!)
        if (durationMs < 600.0) {
            slowSince = null
            slowCount = 0
            return
        }
        // A slow sample extends the streak only if the previous active sample was 1 to 45_000 ms
        // earlier; otherwise the streak restarts at now.
        val continuous =
            previous != null &&
                now - previous.at in 1L until 45_001L &&
                slowSince != null
        if (continuous) {
            slowCount++
        } else {
            slowSince = now
            slowCount = 1
        }
    }

    fun candidate(index: Int, now: Long, durationMs: Double?) {
        require(index in connections.indices)
        val values = samples[index]
        if (!durationMs.valid()) {
            values.clear()
            return
        }
        // Keeps at most the last two samples, and clears the history when the new sample is not 1
        // to 90_000 ms after the previous one.
        if (values.lastOrNull()?.let { now - it.at } !in 1L..90_000L) values.clear()
        values.addLast(Sample(now, durationMs!!))
        while (values.size > 2) values.removeFirst()
    }

    private fun degraded(now: Long): Boolean {
        val sample = activeSample ?: return false
        val since = slowSince ?: return false
        // Degraded needs at least three consecutive slow samples spanning 30 s, 60 s since
        // selection, and an active sample no older than 45 s.
        if (slowCount < 3 || now - since < 30_000L || now - selectedAt < 60_000L) return false
        return now - sample.at in 0L..45_000L
    }

    private fun better(ms: Double): Boolean {
        val active = activeSample ?: return false
        // Example: with the active node at 1000 ms, a candidate must be at most 600 ms, both 60%
        // of it and 200 ms faster; with the active node at 600 ms, the limit is 360 ms.
        return ms <= active.ms * 0.6 && active.ms - ms >= 200.0
    }

    /**
     * Requires two fresh samples that both beat the active node, and picks the candidate whose
     * slower sample is lowest.
     */
    fun replacement(now: Long): Int? {
        if (!degraded(now)) return null
        return samples.indices
            .filter { it != current && samples[it].size == 2 && samples[it].all { x -> now - x.at in 0L..90_000L && better(x.ms) } }
            .minByOrNull { samples[it].maxOf(Sample::ms) }
    }

    fun nextCandidate(now: Long): Int? {
        if (queue.isEmpty()) return null
        // While degraded, a candidate with one promising sample is probed again first so it can
        // reach the two samples that replacement needs.
        if (degraded(now)) {
            samples.indices
                .firstOrNull { it != current && samples[it].size == 1 && samples[it].last().let { x -> now - x.at in 0L..60_000L && better(x.ms) } }
                ?.let { return it }
        }
        // Round-robin over connection groups, then over nodes within the group.
        val group = connectionCursor
        connectionCursor = (connectionCursor + 1) % queue.size
        val nodes = queue[group]
        val node = nodes[nodeCursors[group] % nodes.size]
        nodeCursors[group] = (nodeCursors[group] + 1) % nodes.size
        return node
    }

    private fun Double?.valid(): Boolean = this != null && this.isFinite() && this > 0.0
}
