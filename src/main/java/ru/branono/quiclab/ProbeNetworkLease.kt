/*
 * Holds a leased network together with its traffic budget and socket binder, and resolves
 * hostnames on that network. Closing it checkpoints the owning run, hands back control and then
 * runs the release callback. The nested finally blocks make each later step run even if an earlier
 * one throws. Resolution returns numeric hosts as they are and otherwise queries the platform
 * resolver bound to the network, waiting until the deadline.
 */
package ru.branono.quiclab

import android.net.DnsResolver
import android.net.InetAddresses
import android.net.Network
import android.os.CancellationSignal
import android.os.SystemClock
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import mobile.SocketBinder
import mobile.TrafficBudget

class ProbeNetworkLease(
    val network: Network,
    val kind: String,
    val budget: TrafficBudget,
    val binder: SocketBinder,
    private val owner: VpnBudgetRun,
    private val releaseNetwork: () -> Unit = {},
) : AutoCloseable {
    // Makes close run its steps once, even when several threads call it.
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        try {
            owner.checkpoint()
        } finally {
            try {
                owner.releaseControl()
            } finally {
                releaseNetwork()
            }
        }
    }

    // Resolves on the leased network, preferring IPv4; deadline is in elapsedRealtime millis.
    fun resolve(host: String, deadline: Long): String = if (InetAddresses.isNumericAddress(host)) {
        // Numeric hosts skip DNS entirely and come back as the parsed address's text form.
        val address = InetAddresses.parseNumericAddress(host)
        when (address) {
            is Inet4Address, is Inet6Address -> address.hostAddress
            else -> throw UnknownHostException()
        }
    } else {
        val latch = CountDownLatch(1)
        val signal = CancellationSignal()
        var answers: List<InetAddress> = emptyList()
        // Flags 0 asks for both address families. The executor runs the callback on whatever
        // thread delivers it, and the latch makes the answers written there visible to the waiter.
        DnsResolver.getInstance().query(
            network,
            host,
            0,
            { runnable -> runnable.run() },
            signal,
            object : DnsResolver.Callback<List<InetAddress>> {
                override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
                    answers = answer
                    latch.countDown()
                }

                override fun onError(error: android.net.DnsResolver.DnsException) {
                    // Errors leave answers empty, so the caller gets UnknownHostException rather
                    // than a timeout.
                    latch.countDown()
                }
            },
        )
        try {
            // The wait never drops below 1 ms, so a deadline already 500 ms in the past still
            // gives the resolver one millisecond.
            if (!latch.await(
                    (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L),
                    TimeUnit.MILLISECONDS,
                )
            ) throw SocketTimeoutException()
            (answers.firstOrNull { it is Inet4Address } ?: answers.firstOrNull { it is Inet6Address })
                ?.hostAddress
                ?: throw UnknownHostException()
        } finally {
            // Cancelling after success or timeout stops any query still pending.
            signal.cancel()
        }
    }
}
