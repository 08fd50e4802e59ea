package ru.branono.quiclab

import android.content.Context
import java.io.File
import java.time.Instant
import org.json.JSONObject

/** A bounded event log in the diagnostics dir, shared through the FileProvider. */
object Diagnostics {
    private const val MAX_BYTES = 256 * 1024
    @Volatile private var log: File? = null

    fun init(c: Context) { log = File(c.filesDir, "diagnostics").apply { mkdirs() }.resolve("events.log") }

    @Synchronized fun event(tag: String, json: JSONObject) {
        val file = log ?: return
        runCatching {
            file.appendText(JSONObject(json.toString()).put("tag", tag).put("at", Instant.now().toString()).toString() + "\n")
            // Past the limit the older half is dropped.
            if (file.length() > MAX_BYTES) file.readLines().let { lines -> file.writeText(lines.drop(lines.size / 2).joinToString("\n", postfix = "\n")) }
        }
    }
}
