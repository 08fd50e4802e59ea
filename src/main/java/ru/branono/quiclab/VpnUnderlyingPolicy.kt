package ru.branono.quiclab

object VpnUnderlyingPolicy {
    /** Returns the networks to publish: null means Android's default network. */
    fun <T> select(requested: List<T>, available: Set<T>, defaultNetwork: T?): List<T>? {
        // An empty request yields an empty list, unlike null, which defers to Android's default.
        if (requested.isEmpty()) return emptyList()
        val live = requested.distinct().filter { it in available }
        // No available candidate also defers to the default.
        if (live.isEmpty()) return null
        // A single candidate that already is the default is left to Android's
        // default tracking.
        if (live.size == 1 && live[0] == defaultNetwork) return null
        // Keeps the requested ranking but puts the current default network first.
        return live.sortedBy { it != defaultNetwork }
    }
}
