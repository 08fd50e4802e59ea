// Stand-in for the native core's traffic budget (package `mobile`): counts the bytes moved on
// cell against a limit; a limit of 0 or less means no limit.
package mobile

import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class TrafficBudget(private val limit: Long, used: Long = 0) {
    private val counted = AtomicLong(used)
    val used: Long get() = counted.get()
    fun add(bytes: Long) { counted.addAndGet(bytes) }
    private fun blocked() = limit > 0 && counted.get() >= limit
    fun cellAllowed(): Boolean = !blocked()
    fun snapshot(): String = JSONObject().put("limit", limit).put("used", counted.get()).put("blocked", blocked()).toString()
}
