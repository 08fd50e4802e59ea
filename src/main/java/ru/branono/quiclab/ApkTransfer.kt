/*
 * Downloads an APK over HTTPS into a file, following redirects by hand and streaming the body with
 * a size cap and cancellation. download validates each hop with redirect and lends each open
 * connection to the caller through the connection callback. On a 200 response it copies the body
 * with copyBody, which reports running byte counts. Any failure or cancellation deletes the
 * partial file and rethrows.
 */
package ru.branono.quiclab

import java.io.File
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object ApkTransfer {
    const val MAX_BYTES = 256L * 1024 * 1024

    /**
     * Resolves location relative to base and rejects any result that is not HTTPS or that carries
     * user info; download also calls it with the start URL as both arguments just to validate that
     * URL.
     */
    fun redirect(base: String, location: String): String {
        val url = URL(URL(base), location)
        require(url.protocol == "https" && url.userInfo == null) { "Обновление требует безопасного HTTPS-адреса" }
        return url.toString()
    }

    fun copyBody(
        input: InputStream,
        output: OutputStream,
        total: Long,
        max: Long,
        active: () -> Boolean,
        progress: (Long) -> Unit
    ) {
        // A total of -1, meaning the length is unknown, passes here, so only the per-read check
        // below can stop an oversized body.
        require(total <= max) { "APK превышает допустимый размер" }
        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        while (active()) {
            val n = input.read(buffer)
            if (n < 0) {
                // End of stream must come after at least one byte and, when a length was declared,
                // after exactly that many; for example, 900 bytes read against a total of 1000
                // fails.
                require(copied > 0 && (total < 0 || copied == total)) { "Загрузка оборвалась. Повторите скачивание" }
                return
            }
            copied += n
            require(copied <= max) { "APK превышает допустимый размер" }
            output.write(buffer, 0, n)
            progress(copied)
        }
        // Reached only when active() turns false between reads.
        throw InterruptedIOException("Скачивание отменено")
    }

    fun download(
        url: String,
        file: File,
        active: () -> Boolean,
        connection: (HttpsURLConnection?) -> Unit,
        progress: (Long, Long) -> Unit
    ) {
        var current = redirect(url, url)
        // Redirects are followed by hand so every hop is checked to stay on HTTPS.
        repeat(6) {
            val conn = try {
                if (!active()) throw InterruptedIOException("Скачивание отменено")
                (URL(current).openConnection() as HttpsURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    instanceFollowRedirects = false
                    setRequestProperty("Accept-Encoding", "identity")
                    connection(this)
                }
            } catch (error: Exception) {
                file.delete()
                throw error
            }
            try {
                try {
                    val code = conn.responseCode
                    if (code != 200 && code !in listOf(301, 302, 303, 307, 308)) {
                        error("Сервер ответил HTTP $code")
                    }
                    if (code !in listOf(301, 302, 303, 307, 308)) {
                        val total = conn.contentLengthLong
                        progress(0, total)
                        conn.inputStream.use { input ->
                            file.outputStream().use { output ->
                                copyBody(input, output, total, MAX_BYTES, active) { progress(it, total) }
                            }
                        }
                        return
                    }
                    // With six passes, it runs from 0 to 5, so five redirects are followed and a
                    // redirect on the sixth response fails.
                    check(it < 5) { "Слишком много переадресаций" }
                    current = redirect(
                        current,
                        requireNotNull(conn.getHeaderField("Location")) { "Нет адреса переадресации" }
                    )
                } finally {
                    // Withdraws the connection from the caller before closing it, on every path.
                    connection(null)
                    conn.disconnect()
                }
            } catch (error: Exception) {
                file.delete()
                throw error
            }
        }
    }
}
