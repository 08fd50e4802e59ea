/*
 * Keeps probe runs as JSON objects in one JSON file in the app's files directory, keyed by each
 * run's sourceId. all reads the whole map and returns an empty object before the first write. save
 * checks the run's size, merges it into that map, drops the oldest entries and rewrites the file
 * through AtomicFile. recover marks runs left in state running as interrupted and saves each one.
 * Every public method locks the instance, and recover calls save while holding that lock.
 */
package ru.branono.quiclab

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.time.Instant
import org.json.JSONObject

class VlessProbeStore(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "vless-probe-results.json"))

    @Synchronized
    fun all(): JSONObject = try {
        file.openRead().use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
    } catch (_: FileNotFoundException) {
        JSONObject()
    }

    @Synchronized
    fun save(run: JSONObject) {
        val phases = run.optJSONObject("phases")
        // Schema 2 runs must hold one or two phases of at most 512 KiB each, within 1.5 MiB in
        // total, while other runs are capped at 512 KiB.
        if (run.optInt("schema", 1) == 2) {
            require(phases != null && phases.length() in 1..2)
            for (phase in phases.keys()) require(phases.getJSONObject(phase).toString().toByteArray().size <= 512 * 1024)
            require(run.toString().toByteArray().size <= 3 * 512 * 1024)
        } else {
            require(run.toString().toByteArray().size <= 512 * 1024)
        }
        val rows = all()
        // A run with an existing sourceId replaces the stored one, and the copy keeps later
        // changes to the caller's object out of the store.
        rows.put(run.getString("sourceId"), JSONObject(run.toString()))
        // Beyond 32 entries, the entry with the smallest startedAt string is removed, compared as
        // text, until 32 remain.
        while (rows.length() > 32) rows.keys().asSequence().minByOrNull { rows.getJSONObject(it).optString("startedAt") }?.let(rows::remove)
        val stream = file.startWrite()
        try {
            stream.write(rows.toString().toByteArray())
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    @Synchronized
    fun recover() {
        val rows = all()
        for (id in rows.keys()) {
            val run = rows.getJSONObject(id)
            if (run.optString("state") != "running") continue
            // The sequence is raised by one, so readers can see that the stored run changed.
            run.put("state", "interrupted").put("sequence", run.optLong("sequence") + 1).put("finishedAt", Instant.now().toString())
            interruptRows(run)
            val phases = run.optJSONObject("phases")
            if (phases != null) for (name in phases.keys()) {
                val phase = phases.getJSONObject(name)
                // Only queued or running phases become interrupted, and their rows are updated to
                // match.
                if (phase.optString("state") in listOf("queued", "running")) {
                    phase.put("state", "interrupted")
                    interruptRows(phase)
                }
            }
            save(run)
        }
    }

    private fun interruptRows(value: JSONObject) {
        val rows = value.optJSONArray("rows") ?: return
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            if (row.optString("outcome") in listOf("running", "queued")) row.put("outcome", "interrupted")
        }
    }
}
