package ru.branono.quiclab

import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** HTTPS posts to the MDM server; a non-2xx answer throws "MDM HTTP status <code>". */
class MdmTransport(private val c: Context, private val secret: () -> String) : Closeable {
    @Volatile private var connection: HttpsURLConnection? = null
    @Volatile private var closed = false

    fun post(binding: MdmBinding, operation: String, payload: String): String = send("${binding.endpoint}/api/v1/mdm/$operation", payload)

    fun postEditor(endpoint: String, op: String, body: String): String = send("${endpoint.trimEnd('/')}/api/v1/editor/$op", body)

    private fun send(url: String, body: String): String {
        val http = URL(url).openConnection() as HttpsURLConnection
        connection = http
        if (closed) throw IOException("MDM transport closed")
        try {
            http.requestMethod = "POST"; http.doOutput = true; http.instanceFollowRedirects = false
            http.connectTimeout = 15_000; http.readTimeout = 30_000
            http.setRequestProperty("Content-Type", "application/json")
            secret().takeIf(String::isNotEmpty)?.let { http.setRequestProperty("Authorization", "Bearer $it") }
            http.outputStream.use { it.write(body.toByteArray()) }
            val code = http.responseCode
            if (code !in 200..299) throw IOException("MDM HTTP status $code")
            return http.inputStream.use { String(it.readNBytes(4 shl 20)) }
        } finally { http.disconnect(); connection = null }
    }

    override fun close() { closed = true; connection?.disconnect() }
}
