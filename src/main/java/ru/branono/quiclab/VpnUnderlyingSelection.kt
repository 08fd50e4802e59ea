package ru.branono.quiclab

/**
 * Remembers the requested ranking and whether Android's default network is
 * being followed. Once the default is followed, it stays followed while at
 * most one requested network is available; a changed request resets this.
 */
class VpnUnderlyingSelection<T> {
    private var requested: List<T>? = null
    private var followingDefault = false

    fun update(paths: List<T>?, available: Set<T>, defaultNetwork: T?): List<T>? {
        val normalized = paths?.distinct()
        // Repeating the same ranking keeps following the default.
        if (normalized != requested) followingDefault = false
        requested = normalized
        return refresh(available, defaultNetwork)
    }

    fun refresh(available: Set<T>, defaultNetwork: T?): List<T>? {
        val paths = requested ?: return null
        // With [a, b] and only a available, null persists even if the default moves off a. Once b
        // is available again, this ends.
        if (followingDefault && paths.isNotEmpty() && paths.count { it in available } <= 1) return null
        return VpnUnderlyingPolicy.select(paths, available, defaultNetwork)
            .also { followingDefault = it == null }
    }
}
