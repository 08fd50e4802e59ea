// Stand-in for the native core's VLESS probe (package `mobile`): connects through the leased
// network's binder, speaks TLS and the VLESS request header to the node, then fetches the echo
// target over HTTPS through it three times. REALITY and WebSocket are reported as unsupported.
package mobile

import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

class VLESSProbe internal constructor(
    private val config: JSONObject,
    private val binder: SocketBinder,
    private val budget: TrafficBudget,
    private val kind: String,
) {
    @Volatile private var closed = false
    private val sockets = CopyOnWriteArrayList<Socket>()

    private class Failure(val stage: String, val outcome: String, val phase: String = "") : IOException(outcome)

    fun close() { closed = true; sockets.forEach { runCatching { it.close() } } }

    fun run(options: String): String {
        val opts = JSONObject(options)
        val target = URI(opts.getString("target"))
        val started = System.nanoTime()
        val row = JSONObject().put("dnsOutcome", "confirmed").put("tcpOutcome", "pending").put("proxyOutcome", "pending")
            .put("httpsOutcome", "pending").put("exitIpOutcome", "not_attempted")
            .put("relayOutcome", if (opts.has("gateway")) "not_attempted" else "not_applicable")
        if (config.optString("Security") == "reality" || config.optString("Transport") == "ws") {
            return row.put("outcome", "unsupported").put("proxyOutcome", "unsupported").put("echoSucceeded", 0).put("totalMs", 0).toString()
        }
        val rtts = mutableListOf<Long>()
        var failure: Failure? = null
        // After close() (the caller's deadline) it stops trying; a closed socket counts as a timeout.
        repeat(3) {
            if (closed) return@repeat
            try { rtts += echo(target, row) } catch (e: Failure) { failure = if (closed) Failure(e.stage, "timeout") else e } catch (e: IOException) {
                failure = Failure("httpsOutcome", if (closed || e is SocketTimeoutException) "timeout" else "transport")
            }
        }
        failure?.let { f -> if (rtts.isEmpty()) { row.put(f.stage, f.outcome); if (f.phase.isNotEmpty()) row.put("httpsStage", f.phase) } }
        listOf("tcpOutcome", "proxyOutcome", "httpsOutcome").forEach { if (row.optString(it) == "pending") row.put(it, "not_attempted") }
        row.put("outcome", if (rtts.isNotEmpty()) "success" else failure?.outcome ?: "transport")
            .put("echoSucceeded", rtts.size).put("totalMs", (System.nanoTime() - started) / 1_000_000)
        rtts.minOrNull()?.let { row.put("echoRttMs", it) }
        return row.toString()
    }

    /** One HTTPS GET of the target through a fresh VLESS connection; returns its RTT in ms. */
    private fun echo(target: URI, row: JSONObject): Long {
        val endpoint = config.getString("Endpoint")
        val host = endpoint.substringBeforeLast(':').removeSurrounding("[", "]")
        val channel = SocketChannel.open()
        val raw = channel.socket().also(sockets::add)
        try {
            binder.bind(descriptor(channel))
            try { raw.connect(InetSocketAddress(InetAddress.getByName(host), endpoint.substringAfterLast(':').toInt()), 5_000); raw.soTimeout = 10_000 }
            catch (e: IOException) { throw Failure("tcpOutcome", if (e is SocketTimeoutException) "timeout" else "transport") }
            row.put("tcpOutcome", "confirmed")
            var proxied: Socket = raw
            if (config.optString("Security") == "tls") {
                val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, config.optString("ServerName").ifEmpty { host }, raw.port, true) as SSLSocket
                sockets += tls
                try { tls.startHandshake() } catch (e: IOException) { throw Failure("proxyOutcome", "transport") }
                proxied = tls
            }
            val input = Counted(proxied.getInputStream()); val output = CountedOut(proxied.getOutputStream())
            val port = if (target.port > 0) target.port else 443
            output.write(request(target.host, port)); output.flush()
            // The VLESS response header (version, addons) arrives with the first bytes of the
            // tunnelled stream.
            val tunnel = object : Socket() {
                override fun getInputStream(): InputStream = input
                override fun getOutputStream(): OutputStream = output
                override fun isConnected() = true
                override fun close() { proxied.close() }
            }
            val inner = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(tunnel, target.host, port, true) as SSLSocket
            sockets += inner
            try {
                inner.startHandshake()
            } catch (e: Failure) { throw e } catch (e: SSLException) {
                throw Failure("httpsOutcome", "target_tls", "proxy_or_target_tls")
            } catch (e: IOException) { throw Failure("proxyOutcome", "transport") }
            row.put("proxyOutcome", "confirmed")
            val sent = System.nanoTime()
            inner.outputStream.write("GET ${target.rawPath.ifEmpty { "/" }} HTTP/1.1\r\nHost: ${target.host}\r\nConnection: close\r\n\r\n".toByteArray())
            inner.outputStream.flush()
            val status = inner.inputStream.bufferedReader().readLine() ?: throw Failure("httpsOutcome", "unexpected_response", "http_response")
            val rtt = (System.nanoTime() - sent) / 1_000_000
            if (!status.startsWith("HTTP/1.1 200")) throw Failure("httpsOutcome", "unexpected_response", "http_response")
            row.put("httpsOutcome", "success")
            return rtt
        } finally {
            sockets.forEach { runCatching { it.close() } }; sockets.clear(); channel.close()
        }
    }

    private inner class Counted(input: InputStream) : FilterInputStream(input) {
        private var header = true
        override fun read(): Int { val b = ByteArray(1); return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (header) {
                header = false
                // Response header: version byte, then addon length and addons.
                val version = `in`.read(); val addons = `in`.read()
                if (version != 0 || addons < 0) throw Failure("proxyOutcome", "unexpected_response")
                `in`.readNBytes(addons); count(2L + addons)
            }
            return super.read(b, off, len).also { if (it > 0) count(it.toLong()) }
        }
    }

    private inner class CountedOut(output: OutputStream) : FilterOutputStream(output) {
        override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); count(len.toLong()) }
    }

    private fun count(bytes: Long) {
        if (kind != "cell") return
        budget.add(bytes)
        if (!budget.cellAllowed()) throw IOException("budget")
    }

    private fun request(host: String, port: Int): ByteArray {
        val id = UUID.fromString(config.getString("UUID"))
        val out = ByteArrayOutputStream()
        out.write(0)
        out.write(ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array())
        out.write(0) // no addons
        out.write(1) // TCP
        out.write(port shr 8); out.write(port and 0xff)
        val literal = runCatching { if (host.any(Char::isLetter) && ':' !in host) null else InetAddress.getByName(host) }.getOrNull()
        when {
            literal == null -> { val name = host.toByteArray(); out.write(2); out.write(name.size); out.write(name) }
            literal.address.size == 4 -> { out.write(1); out.write(literal.address) }
            else -> { out.write(3); out.write(literal.address) }
        }
        return out.toByteArray()
    }

    /** The descriptor number of a socket channel, as the Go core hands it to the binder. */
    private fun descriptor(channel: SocketChannel): Long =
        channel.javaClass.getMethod("getFDVal").apply { isAccessible = true }.invoke(channel).toString().toLong()
}
