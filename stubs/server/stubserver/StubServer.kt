// Stand-in for the servers this machine lacks, in one program on the loopback address with a
// self-signed certificate: subscription and APK files (and a redirect), the probe echo target,
// a VLESS-over-TLS proxy, the device server-exit API and the MDM server. Each answers from what
// it was sent or told through the /admin/ requests; address and ports come from settings.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.TrustManagerFactory
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

class StubServer private constructor(private val context: SSLContext, host: InetAddress, port: Int, proxyPort: Int) {
    private val http = HttpsServer.create(InetSocketAddress(host, port), 64)
    private val proxy = context.serverSocketFactory.createServerSocket(proxyPort, 64, host) as SSLServerSocket
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
    val origin = "https://${host.hostAddress}:${http.address.port}"
    val proxyEndpoint = "${host.hostAddress}:${proxy.localPort}"

    private val files = ConcurrentHashMap<String, ByteArray>()
    private val proxyUsers = ConcurrentHashMap.newKeySet<String>()
    private val exits = ConcurrentHashMap<String, JSONObject>()
    private val codes = ConcurrentHashMap<String, JSONObject>()
    private val devices = ConcurrentHashMap<String, JSONObject>()
    private val random = SecureRandom()

    init {
        http.httpsConfigurator = HttpsConfigurator(context)
        http.executor = pool
        http.createContext("/") { ex -> runCatching { route(ex) }.onFailure { reply(ex, 400, JSONObject().put("error", it.message.orEmpty())) } }
        http.start()
        pool.execute { while (!proxy.isClosed) runCatching { proxy.accept() }.getOrNull()?.let { s -> pool.execute { relay(s) } } }
    }

    fun stop() { http.stop(0); proxy.close(); pool.shutdownNow() }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path; val method = ex.requestMethod
        val parts = path.trim('/').split('/')
        when {
            path.startsWith("/files/") && method == "PUT" -> { files[path.removePrefix("/files/")] = ex.requestBody.readBytes(); reply(ex, 200, JSONObject()) }
            path.startsWith("/files/") -> files[path.removePrefix("/files/")]?.let { reply(ex, 200, it, "application/octet-stream") } ?: reply(ex, 404, JSONObject())
            path.startsWith("/redirect/") -> { ex.responseHeaders.add("Location", "/files/" + path.removePrefix("/redirect/")); ex.responseHeaders.add("Connection", "close"); ex.sendResponseHeaders(302, -1); ex.close() }
            path == "/api/v1/probe/echo" -> reply(ex, 200, JSONObject().put("method", method).put("at", Instant.now().toString()).put("from", ex.remoteAddress.address.hostAddress))
            path == "/admin/vless-users" -> { proxyUsers += UUID.fromString(body(ex).getString("uuid")).toString(); reply(ex, 200, JSONObject().put("endpoint", proxyEndpoint)) }
            path == "/admin/devices" -> { val d = body(ex); exits[d.getString("id")] = d.put("revision", revision(d)); reply(ex, 200, d) }
            parts.size == 5 && path.startsWith("/api/v1/devices/") && parts[4] == "server-exit" -> serverExit(ex, parts[3])
            path == "/admin/mdm/codes" -> { val code = hex(6); codes[code] = body(ex); reply(ex, 200, JSONObject().put("code", code)) }
            path.startsWith("/admin/mdm/devices/") -> mdmAdmin(ex, parts[3], parts.getOrNull(4).orEmpty())
            path.startsWith("/api/v1/mdm/") -> mdm(ex, parts[3])
            else -> reply(ex, 404, JSONObject())
        }
    }

    /** The device's server exits: token-checked; a selection must name the current revision and an enabled choice. */
    private fun serverExit(ex: HttpExchange, id: String) {
        val device = exits[id] ?: return reply(ex, 404, JSONObject())
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer ${device.getString("token")}") return reply(ex, 403, JSONObject())
        synchronized(device) {
            if (ex.requestMethod == "POST") {
                val request = body(ex); val choice = request.getString("server_exit_id")
                val choices = device.getJSONArray("choices")
                if (request.getString("revision") != device.getString("revision")) return reply(ex, 409, JSONObject())
                if (choice.isNotEmpty() && (0 until choices.length()).none { choices.getJSONObject(it).let { c -> c.getString("id") == choice && !c.optBoolean("disabled") } }) return reply(ex, 400, JSONObject())
                device.put("selected", choice).put("revision", revision(device))
            }
            val selected = device.optString("selected")
            reply(ex, 200, JSONObject().put("revision", device.getString("revision")).put("selected", selected)
                .put("effective", selected.ifEmpty { device.getJSONArray("choices").optJSONObject(0)?.optString("id").orEmpty() })
                .put("legacy", false).put("blocked", false).put("pending", false).put("choices", device.getJSONArray("choices")))
        }
    }

    private fun mdm(ex: HttpExchange, operation: String) {
        val request = body(ex)
        if (operation == "enroll") {
            val rights = codes.remove(request.optString("code")) ?: return reply(ex, 403, JSONObject())
            val id = UUID.randomUUID().toString(); val secret = hex(32)
            devices[id] = JSONObject().put("id", id).put("epoch", 1).put("secret", secret).put("rights", rights).put("commands", JSONArray())
                .put("revision", 0).put("generation", 0).put("reports", JSONArray())
            return reply(ex, 200, JSONObject().put("bindingId", id).put("epoch", 1).put("secret", secret).put("rights", rights))
        }
        val device = devices[request.optString("bindingId")] ?: return reply(ex, 404, JSONObject())
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer ${device.getString("secret")}" || request.optLong("epoch") != device.getLong("epoch")) return reply(ex, 403, JSONObject())
        synchronized(device) {
            when (operation) {
                "leave" -> { devices.remove(device.getString("id")); reply(ex, 200, JSONObject()) }
                "sync" -> {
                    device.getJSONArray("reports").put(request)
                    request.optJSONObject("configuration")?.let { if (!device.has("document")) device.put("document", it) }
                    device.put("generation", request.optLong("generation"))
                    val capabilities = request.optJSONArray("capabilities") ?: JSONArray()
                    val flags = JSONObject().also { f -> for (i in 0 until capabilities.length()) f.put("server_" + capabilities.getString(i), true) }
                    val answer = JSONObject().put("rights", device.getJSONObject("rights")).put("flags", flags).put("commands", device.getJSONArray("commands"))
                    device.put("commands", JSONArray())
                    if (device.getLong("revision") > request.optLong("configRevision") && device.has("document"))
                        answer.put("configuration", JSONObject().put("revision", device.getLong("revision")).put("document", device.getJSONObject("document")).put("mode", "current"))
                    reply(ex, 200, answer)
                }
                "config-editor" -> reply(ex, 200, JSONObject().put("binding", JSONObject().put("id", device.getString("id")).put("epoch", device.getLong("epoch")))
                    .put("revision", device.getLong("revision")).put("policyRevision", 0).put("generation", device.getLong("generation"))
                    .put("document", device.opt("document") ?: JSONObject.NULL))
                "config-submit" -> {
                    if (!device.getJSONObject("rights").optBoolean("config")) return reply(ex, 403, JSONObject())
                    if (request.getLong("expectedRevision") != device.getLong("revision") || request.getLong("expectedGeneration") != device.getLong("generation")) return reply(ex, 409, JSONObject())
                    val document = request.getJSONObject("document")
                    runCatching { Mobile.validateMDMConfiguration(document.toString()) }.onFailure { return reply(ex, 400, JSONObject()) }
                    device.put("document", document).put("revision", device.getLong("revision") + 1)
                    reply(ex, 200, JSONObject().put("revision", device.getLong("revision")))
                }
                else -> reply(ex, 404, JSONObject())
            }
        }
    }

    /** Admin view of a device; "commands" queues a probe command, "configuration" saves a document. */
    private fun mdmAdmin(ex: HttpExchange, id: String, action: String) {
        val device = devices[id] ?: return reply(ex, 404, JSONObject())
        synchronized(device) {
            when (action) {
                "commands" -> {
                    val request = body(ex); val now = Instant.now()
                    val command = JSONObject().put("id", UUID.randomUUID().toString()).put("kind", request.optString("kind", "vless_probe"))
                        .put("bindingId", id).put("epoch", device.getLong("epoch")).put("issuedAt", now.toString())
                        .put("expiresAt", now.plusSeconds(600).toString()).put("probe", request.getJSONObject("probe"))
                    device.getJSONArray("commands").put(command); reply(ex, 200, command)
                }
                "configuration" -> {
                    val document = body(ex); Mobile.validateMDMConfiguration(document.toString())
                    device.put("document", document).put("revision", device.getLong("revision") + 1)
                    reply(ex, 200, JSONObject().put("revision", device.getLong("revision")))
                }
                else -> reply(ex, 200, device)
            }
        }
    }

    /** VLESS over TLS: checks the request's UUID, answers the response header and relays to host:port. */
    private fun relay(client: Socket) = client.use {
        val input = client.getInputStream(); val output = client.getOutputStream()
        if (input.read() != 0) return
        val id = ByteBuffer.wrap(input.readNBytes(16)).let { UUID(it.long, it.long).toString() }
        if (id !in proxyUsers) return
        input.readNBytes(input.read())
        if (input.read() != 1) return
        val port = (input.read() shl 8) or input.read()
        val host = when (input.read()) {
            1 -> InetAddress.getByAddress(input.readNBytes(4)).hostAddress
            2 -> String(input.readNBytes(input.read()))
            3 -> InetAddress.getByAddress(input.readNBytes(16)).hostAddress
            else -> return
        }
        Socket(host, port).use { upstream ->
            output.write(byteArrayOf(0, 0)); output.flush()
            val back = Thread { runCatching { pump(upstream.getInputStream(), output) }; runCatching { client.close() } }.apply { isDaemon = true; start() }
            runCatching { pump(input, upstream.getOutputStream()) }
            runCatching { upstream.shutdownOutput() }
            back.join(10_000)
        }
    }

    private fun pump(from: InputStream, to: OutputStream) {
        val buffer = ByteArray(16384)
        while (true) { val n = from.read(buffer); if (n < 0) return; to.write(buffer, 0, n); to.flush() }
    }

    private fun body(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }.let(::JSONObject)
    private fun revision(value: JSONObject) = MessageDigest.getInstance("SHA-256").digest((value.toString() + hex(8)).toByteArray()).joinToString("") { "%02x".format(it) }
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun reply(ex: HttpExchange, code: Int, value: JSONObject) = reply(ex, code, value.toString().toByteArray(), "application/json")
    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        // One request a connection: the JDK server can miss a request that arrives on an idle TLS connection.
        ex.responseHeaders.add("Content-Type", type); ex.responseHeaders.add("Connection", "close"); ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    companion object {
        /**
         * Starts the server with the settings stub.host, stub.port, stub.proxyPort and
         * stub.keystore (system properties), and makes the certificate the trusted one.
         */
        fun start(): StubServer {
            val host = System.getProperty("stub.host")?.let(InetAddress::getByName) ?: InetAddress.getLoopbackAddress()
            val store = File(System.getProperty("stub.keystore", "target/stub-tls.p12"))
            if (!store.exists()) {
                store.parentFile?.mkdirs()
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                check(ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=stub", "-ext", "SAN=ip:${host.hostAddress},dns:localhost", "-storetype", "PKCS12", "-keystore", store.path,
                    "-storepass", "stubstub", "-keypass", "stubstub").inheritIO().start().waitFor() == 0) { "keytool failed" }
            }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stubstub".toCharArray()) } }
            val context = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "stubstub".toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
            }
            SSLContext.setDefault(context)
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
            return StubServer(context, host, Integer.getInteger("stub.port", 0), Integer.getInteger("stub.proxyPort", 0))
        }

        @JvmStatic fun main(args: Array<String>) {
            val server = start()
            println("stub server ${server.origin} · VLESS proxy ${server.proxyEndpoint}")
            Thread.currentThread().join()
        }
    }
}
