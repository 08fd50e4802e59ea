/*
 * Finds a physical Wi-Fi or cellular network that is not a VPN, pins it for probe sockets and
 * wraps it in a ProbeNetworkLease. acquire(c, kind, canceled) takes budget control from the shared
 * VpnBudgetRun. It then uses an existing Wi-Fi network, or requests a cellular one and polls until
 * one matches. selected and the one-argument acquire use whichever physical network is preferred
 * at that moment. lease builds a SocketBinder that checks the network and the cell budget again on
 * every bind. If acquire fails, it unregisters the network callback and releases control before
 * rethrowing.
 */
package ru.branono.quiclab

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import mobile.SocketBinder
import mobile.TrafficBudget

object VlessProbeNetwork {
    /**
     * Returns "cell" when the selected network has cellular transport, otherwise "wifi". Returns
     * null when nothing is selected or its capabilities are gone.
     */
    fun selectedKind(c: Context): String? {
        val network = selected(c) ?: return null
        val capabilities = c.getSystemService(ConnectivityManager::class.java)
            .getNetworkCapabilities(network) ?: return null
        return if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            "cell"
        } else "wifi"
    }

    fun available(c: Context, network: Network, kind: String): Boolean =
        matches(c.getSystemService(ConnectivityManager::class.java), network, kind)

    @Suppress("DEPRECATION")
    internal fun matches(
        cm: ConnectivityManager,
        network: Network,
        kind: String
    ): Boolean {
        // Null capabilities mean the network is gone, so it cannot match. Any kind other than
        // "cell" is checked as Wi-Fi.
        val capabilities = cm.getNetworkCapabilities(network)
        return capabilities != null &&
            capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            ) &&
            !capabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_VPN
            ) &&
            capabilities.hasTransport(
                if (kind == "cell") {
                    NetworkCapabilities.TRANSPORT_CELLULAR
                } else NetworkCapabilities.TRANSPORT_WIFI
            )
    }

    /**
     * Throws InterruptedException when the caller's flag is set or the thread was interrupted, so
     * cancellation goes through the same catch path as other failures.
     */
    private fun checkCanceled(canceled: () -> Boolean) {
        if (canceled() || Thread.currentThread().isInterrupted) {
            throw InterruptedException("canceled")
        }
    }

    @Suppress("DEPRECATION")
    fun acquire(
        c: Context,
        kind: String,
        canceled: () -> Boolean = { false }
    ): ProbeNetworkLease {
        require(kind == "wifi" || kind == "cell")
        checkCanceled(canceled)
        val cm = c.getSystemService(ConnectivityManager::class.java)
        // Control is taken before the try block. The catch releases it on any later failure, and
        // on success it passes to the lease.
        val owner = VpnBudgetRun.sharedForContext(c)
        val meter = owner.acquireControl(
            VpnBudgetSettings.limitBytes(c)
        )
        var callback: ConnectivityManager.NetworkCallback? = null
        var registered = false
        // Unregisters the cellular callback at most once. registered is cleared first, so both the
        // catch path and the lease's release lambda can call this. Errors from
        // unregisterNetworkCallback are swallowed.
        fun release() {
            if (registered) {
                registered = false
                callback?.let { requested ->
                    runCatching {
                        cm.unregisterNetworkCallback(requested)
                    }
                }
            }
        }
        return try {
            if (kind == "cell" && !meter.cellAllowed()) {
                throw IllegalStateException("budget")
            }
            checkCanceled(canceled)
            // Wi-Fi is never requested: only an already connected Wi-Fi network that matches is
            // used.
            val pinnedNetwork = if (kind == "wifi") {
                cm.allNetworks.firstOrNull { matches(cm, it, kind) }
                    ?: throw IllegalStateException("no_network")
            } else {
                val candidate = AtomicReference<Network?>(null)
                val unavailable = AtomicBoolean(false)
                val ready = CountDownLatch(1)
                val requested = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        candidate.set(network)
                        ready.countDown()
                    }

                    override fun onLost(network: Network) {
                        // Clears the candidate only if the lost network is the one stored, so a
                        // newer onAvailable result is kept.
                        candidate.compareAndSet(network, null)
                    }

                    override fun onUnavailable() {
                        unavailable.set(true)
                        ready.countDown()
                    }
                }
                callback = requested
                // The request has a 10 000 ms timeout, after which onUnavailable fires. The loop
                // below keeps its own deadline of the same length.
                cm.requestNetwork(
                    NetworkRequest.Builder()
                        .addCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET
                        )
                        .addTransportType(
                            NetworkCapabilities.TRANSPORT_CELLULAR
                        )
                        .build(),
                    requested,
                    10_000
                )
                registered = true
                val deadline = SystemClock.elapsedRealtime() + 10_000
                var found: Network? = null
                // Polls every 100 ms. Each pass checks cancellation and the cell budget again, and
                // accepts the candidate only if it matches right now (INTERNET, not VPN,
                // cellular). It fails on onUnavailable or when the deadline passes. Once the latch
                // is counted down, await returns at once, so Thread.sleep keeps the pace.
                while (true) {
                    checkCanceled(canceled)
                    if (!meter.cellAllowed()) {
                        throw IllegalStateException("budget")
                    }
                    val current = candidate.get()
                        ?.takeIf { matches(cm, it, kind) }
                    if (current != null) {
                        found = current
                        break
                    }
                    if (unavailable.get() ||
                        SystemClock.elapsedRealtime() >= deadline
                    ) {
                        throw IllegalStateException("no_network")
                    }
                    if (ready.count > 0) {
                        ready.await(
                            100,
                            TimeUnit.MILLISECONDS
                        )
                    } else Thread.sleep(100)
                }
                found!!
            }
            checkCanceled(canceled)
            // Checked again after the wait, since the network may have dropped between selection
            // and lease creation.
            if (!matches(cm, pinnedNetwork, kind)) {
                throw IllegalStateException("no_network")
            }
            // Ownership of the callback and of control passes to the lease. Its release lambda
            // unregisters the callback.
            lease(
                cm,
                pinnedNetwork,
                kind,
                meter,
                owner
            ) { release() }
        } catch (error: Throwable) {
            // A cleanup failure is attached to the original error as suppressed, so the caller
            // sees the original cause.
            release()
            try {
                owner.releaseControl()
            } catch (cleanup: Throwable) {
                error.addSuppressed(cleanup)
            }
            throw error
        }
    }

    private fun lease(
        cm: ConnectivityManager,
        network: Network,
        kind: String,
        meter: TrafficBudget,
        owner: VpnBudgetRun,
        release: () -> Unit = {}
    ): ProbeNetworkLease {
        val binder = object : SocketBinder {
            // Each bind checks again that the pinned network still matches and, for cell, that the
            // budget allows traffic. It then requires protectProbe to return true, since check
            // throws IllegalStateException otherwise. Only then is the descriptor bound to the
            // network.
            override fun bind(fd: Long) {
                if (!matches(cm, network, kind)) {
                    throw IllegalStateException("no_network")
                }
                if (kind == "cell" && !meter.cellAllowed()) {
                    throw IllegalStateException("budget")
                }
                check(
                    LabVpnService.protectProbe(fd)
                )
                // fromFd duplicates the descriptor, and use closes only that duplicate. The
                // binding applies to the underlying socket.
                ParcelFileDescriptor.fromFd(fd.toInt()).use {
                    network.bindSocket(it.fileDescriptor)
                }
            }
        }
        return ProbeNetworkLease(
            network,
            kind,
            meter,
            binder,
            owner,
            release
        )
    }

    @Suppress("DEPRECATION")
    fun selected(c: Context): Network? {
        val cm = c.getSystemService(ConnectivityManager::class.java)
        val physical = cm.allNetworks.filter {
            val caps = cm.getNetworkCapabilities(it)
            caps != null &&
                caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                ) &&
                !caps.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN
                ) &&
                (
                    caps.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    ) ||
                        caps.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR
                        )
                    )
        }
        val vpnUnderlying = LabVpnService.probeNetwork()
        // Preference order is the network that LabVpnService.probeNetwork returns, then the system
        // default, then any Wi-Fi, then the first physical one. For example, with Wi-Fi and cell
        // both up and cell as default, cell is chosen unless probeNetwork names the Wi-Fi network.
        return physical.firstOrNull { it == vpnUnderlying }
            ?: physical.firstOrNull { it == cm.activeNetwork }
            ?: physical.firstOrNull {
                cm.getNetworkCapabilities(it)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: physical.firstOrNull()
    }

    @Suppress("DEPRECATION")
    fun acquire(c: Context): ProbeNetworkLease {
        val cm = c.getSystemService(ConnectivityManager::class.java)
        val network = selected(c) ?: throw IllegalStateException("no_network")
        val capabilities = cm.getNetworkCapabilities(network)!!
        val kind = if (
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        ) "cell" else "wifi"
        val owner = VpnBudgetRun.sharedForContext(c)
        val meter = owner.acquireControl(
            VpnBudgetSettings.limitBytes(c)
        )
        return lease(cm, network, kind, meter, owner)
    }
}
