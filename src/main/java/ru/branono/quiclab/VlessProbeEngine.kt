/*
 * Runs a batch of probe rows on a two-thread pool while keeping one JSON run document, whose rows
 * are updated in place and handed to the save callback after every change. start copies the run,
 * marks a row running, calls work for it and merges the result into that row. The run is marked
 * finished when the last row reports. cancel stops the pool and stamps the rows still queued or
 * running. Edits to the document happen under the engine's monitor, and the generation counter
 * makes workers from a replaced or canceled run skip their updates.
 */
package ru.branono.quiclab

import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class VlessProbeEngine(private val save: (JSONObject) -> Unit) {
    // generation is bumped on start and cancel so workers of an older run drop their results
    private var value: JSONObject? = null; private var generation = 0L; @Volatile private var pool: ExecutorService? = null
    fun awaitStopped(){ pool?.awaitTermination(25, TimeUnit.SECONDS) }; fun busy(): Boolean = pool?.isTerminated == false
    @Synchronized fun snapshot(): JSONObject? = value?.let{JSONObject(it.toString())}
    @Synchronized fun start(run: JSONObject, work: (Int) -> JSONObject): Boolean {
        // A run is refused if it has no rows or more than 256, if the current run is still
        // running, or if the previous pool has not terminated.
        val rows = run.getJSONArray("rows"); if(rows.length() !in 1..256 || value?.optString("state") == "running" || busy()) return false
        generation++; val gen = generation; value = JSONObject(run.toString()); publish(); val workers=Executors.newFixedThreadPool(2); pool=workers; var remaining = rows.length()
        for(i in 0 until rows.length()) workers.submit {
            synchronized(this) { if(gen != generation) return@submit; val row=value!!.getJSONArray("rows").getJSONObject(i); row.put("outcome","running"); publish() }
            // An interruption becomes outcome "canceled" and any other exception becomes
            // "transport", so the row still gets a result.
            val result = try{work(i)}catch(e:InterruptedException){JSONObject().put("outcome","canceled")}catch(e:Exception){JSONObject().put("outcome","transport")}
            // Only the worker that brings remaining to zero marks the run finished and shuts the
            // pool down.
            synchronized(this) { if(gen != generation) return@submit; val row=value!!.getJSONArray("rows").getJSONObject(i); result.keys().forEach{row.put(it,result.get(it))}; row.put("stage","finished"); remaining--; if(remaining==0){value!!.put("state","finished").put("finishedAt", Instant.now().toString()); workers.shutdown()}; publish() }
        }; workers.shutdown(); return true
    }
    @Synchronized fun cancel(id: String, reason: String = "canceled"): Boolean {
        val run=value ?: return false; if(run.optString("runId")!=id || run.optString("state")!="running") return false
        // The run state takes any reason, but rows take it only if it is in the list. For example,
        // reason "user" gives state "user" with rows "canceled".
        generation++; pool?.shutdownNow(); run.put("state",reason).put("finishedAt", Instant.now().toString()); run.getJSONArray("rows").let{rows->for(i in 0 until rows.length()){val row=rows.getJSONObject(i); if(row.optString("outcome") in listOf("queued","running")) row.put("outcome", if(reason in listOf("network_changed","configuration_changed","interrupted","budget","permission_denied")) reason else "canceled")}}; publish(); return true
    }
    /**
     * sequence grows by one per publish, and save receives a copy.
     */
    private fun publish() { value?.let{it.put("sequence", it.optLong("sequence")+1); save(JSONObject(it.toString()))} }
}
