package ru.branono.quiclab

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import org.json.JSONObject

/**
 * Publishes the requested underlying networks, letting Android use its active
 * default when none is explicitly requested and keeping VPN transports out of
 * path selection.
 */
class VpnUnderlyingNetworks(private val cm: ConnectivityManager, private val publish: (Array<Network>?) -> Boolean) : AutoCloseable {
    /**
     * Deduplicated ranking from the last update; while null, network callbacks publish nothing.
     */
    private var requested: List<Network>? = null
    private var last: List<Network>? = null
    private var published = false
    private val selection = VpnUnderlyingSelection<Network>()
    /**
     * Networks reported lost stay excluded from selection, even if their capabilities can still be
     * read, until they become available again.
     */
    private val lost = mutableSetOf<Network>()
    private var closed = false
    private val physicalCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = physicalChanged(network, true)
        override fun onLost(network: Network) = physicalChanged(network, false)
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = refresh()
    }
    private val defaultCallback = object : ConnectivityManager.NetworkCallback() {
        // Any change of Android's default network can change which candidate
        // is the default, so the policy is reapplied.
        override fun onAvailable(network: Network) = refresh()
        override fun onLost(network: Network) = refresh()
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = refresh()
    }

    init {
        // Tracks non-VPN internet networks so that losses are noticed; only
        // requested, non-VPN internet networks are eligible for publication.
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        cm.registerNetworkCallback(req, physicalCallback)
        // If the second registration fails, the first one is undone.
        try {
            cm.registerDefaultNetworkCallback(defaultCallback)
        } catch (error: Exception) {
            // Marks this instance closed and undoes the first registration before rethrowing.
            // Unregistering the callback that failed to register is ignored.
            close()
            throw error
        }
    }

    /**
     * Applies a ranked list of requested networks; null leaves the choice to
     * Android's default network.
     */
    @Synchronized
    fun update(networks: Array<Network>?) {
        if (closed) return
        // distinct keeps the first occurrence, so [a, b, a] ranks as [a, b].
        requested = networks?.distinct()
        publishSelection(selection.update(requested, available(), cm.activeNetwork))
    }

    /**
     * Records a network going up or down and reapplies the selection.
     */
    @Synchronized
    private fun physicalChanged(network: Network, up: Boolean) {
        if (closed) return
        if (up) lost.remove(network) else lost.add(network)
        refresh()
    }

    @Synchronized
    private fun refresh() {
        if (closed || requested == null) return
        publishSelection(selection.refresh(available(), cm.activeNetwork))
    }

    private fun available(): Set<Network> {
        return (requested ?: emptyList()).filterNot { it in lost }.mapNotNull { network ->
            val caps = cm.getNetworkCapabilities(network)
            network.takeIf {
                caps != null &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        }.toSet()
    }

    private fun publishSelection(networks: List<Network>?) {
        // The flag lets the first null selection be published, since last also starts as null.
        if (published && last == networks) return
        // A rejected publish leaves last unchanged, so the next change retries it.
        if (publish(networks?.toTypedArray())) {
            last = networks
            published = true
            Diagnostics.event("vpn", JSONObject().put("event", "underlying_networks").put("detail", networks?.joinToString(",") ?: "default"))
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // Each unregister is attempted on its own. A failure, such as for a callback that was
        // never registered, is ignored.
        runCatching { cm.unregisterNetworkCallback(physicalCallback) }
        runCatching { cm.unregisterNetworkCallback(defaultCallback) }
    }
}
