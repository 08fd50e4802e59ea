/*
 * Finds which app owns a TCP or UDP connection and describes it as a JSON string. lookup checks
 * the protocol and ports, then asks ConnectivityManager for the owning UID. lookupUID turns that
 * UID into sorted package names and labels, and caches the JSON for each UID. identity builds both
 * the known and the unknown result, and any exception falls back to the unknown form built for uid
 * -1.
 */
package ru.branono.quiclab

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

/**
 * Определяет приложение-владельца TCP/UDP соединения через
 * ConnectivityManager.getConnectionOwnerUid и описывает его в JSON.
 */
class ResearchOwnerLookup(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private val pm = context.packageManager
    private data class Entry(val at: Long, val json: String)
    /**
     * Access order (true) makes iteration least-recently-used first, so removeEldestEntry evicts
     * the stalest UID once the map exceeds 256 entries.
     */
    private val cache = object : LinkedHashMap<Int, Entry>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Entry>?): Boolean = size > 256
    }

    fun lookup(protocol: Int, local: String, localPort: Int, remote: String, remotePort: Int): String {
        // 6 and 17 are the IP protocol numbers for TCP and UDP, so any other protocol, or a port
        // outside 1..65535, returns unknown without calling the system.
        if ((protocol != 6 && protocol != 17) || localPort !in 1..65535 || remotePort !in 1..65535) {
            return unknown()
        }
        return try {
            // parseNumericAddress accepts only literal IP addresses, so a hostname or malformed
            // string throws and ends up as unknown.
            val uid = cm.getConnectionOwnerUid(
                protocol,
                InetSocketAddress(InetAddresses.parseNumericAddress(local), localPort),
                InetSocketAddress(InetAddresses.parseNumericAddress(remote), remotePort),
            )
            lookupUID(uid)
        } catch (e: Exception) {
            unknown()
        }
    }

    /** Пакеты и подписи приложений для UID с кэшем (TTL 30 с + LRU). */
    fun lookupUID(uid: Int): String {
        if (uid < 0) return unknown()
        return try {
            val now = SystemClock.elapsedRealtime()
            // The lock guards only the map, so package manager calls run unlocked; the return
            // inside let leaves lookupUID with a cached result younger than 30000 ms.
            synchronized(cache) { cache[uid]?.takeIf { now - it.at < 30_000 }?.let { return it.json } }
            val packages = pm.getPackagesForUid(uid).orEmpty().sorted().take(32)
            // A failed label lookup falls back to the package name, which keeps labels
            // index-aligned with packages.
            val labels = packages.map { runCatching {
                pm.getApplicationLabel(pm.getApplicationInfo(it, 0)).toString() }.getOrDefault(it) }
            identity(uid, packages, labels).also { synchronized(cache) { cache[uid] = Entry(now, it) } }
        } catch (e: Exception) {
            unknown()
        }
    }

    companion object {
        /** Только реально разобранный владелец получает `id=uid+1`, неизвестный — `id=0`. */
        internal fun identity(uid: Int, packages: List<String>, labels: List<String>): String {
            val cappedPackages = packages.take(32).map { it.take(200) }
            return JSONObject()
                .put("id", if (uid < 0) "0" else (uid.toLong() + 1L).toString())
                .put("uid", uid.toString())
                .put("packages", JSONArray(cappedPackages))
                .put("labels", JSONArray(labels.take(cappedPackages.size).map { it.take(200) }))
                .put("attribution", if (uid < 0 || cappedPackages.isEmpty()) "unknown"
                    else if (packages.size > 1) "shared_uid" else "known")
                .toString()
        }

        private fun unknown(): String = identity(-1, emptyList(), emptyList())
    }
}
