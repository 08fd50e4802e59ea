package ru.branono.quiclab

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetSocketAddress
import mobile.FlowOwner
import mobile.ResearchObserver
import org.json.JSONArray
import org.json.JSONObject

object ResearchBridge {

    // Resolves the owning UID of a flow through ConnectivityManager. Any lookup failure is
    // reported as -1 (unknown owner).
    fun flowOwner(context: Context): FlowOwner {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        return object : FlowOwner {
            override fun owner(protocol: Long, local: String, localPort: Long, remote: String, remotePort: Long): Long {
                return runCatching {
                    cm.getConnectionOwnerUid(
                        protocol.toInt(),
                        InetSocketAddress(local, localPort.toInt()),
                        InetSocketAddress(remote, remotePort.toInt()),
                    ).toLong()
                }.getOrDefault(-1L)
            }
        }
    }

    // Describes the effective research scope: its mode, whether direct access is allowed, and
    // the UIDs of the scoped packages that are installed.
    fun scopeJSON(context: Context): String {
        val scope = ResearchSettings.effectiveScope(context)
        val uids = scope.packages.mapNotNull { name ->
            runCatching { context.packageManager.getApplicationInfo(name, 0).uid }.getOrNull()
        }.distinct()
        return JSONObject()
            .put("mode", scope.mode)
            .put("direct_allowed", runCatching {
                // If the MDM settings cannot be read, direct access is reported as not allowed.
                ResearchSettings.directAllowed(MdmStore(context).read())
            }.getOrDefault(false))
            .put("uids", JSONArray(uids))
            .toString()
    }

    // Builds a rule object: app modes carry the UIDs of the given packages, subnet mode carries
    // the parsed routes as "address/prefix" strings.
    fun rule(context: Context, id: String, mode: Int, apps: Set<String>, routes: String): JSONObject {
        // Any mode other than 1, 2 or 3 becomes "all" and carries neither uids nor subnets.
        val rule = JSONObject().put("id", id).put("mode", when (mode) {
            1 -> "apps"
            2 -> "exclude"
            3 -> "subnets"
            else -> "all"
        })
        if (mode == 1 || mode == 2) {
            val uids = apps.mapNotNull { name ->
                runCatching { context.packageManager.getApplicationInfo(name, 0).uid }.getOrNull()
            }.distinct()
            rule.put("uids", JSONArray(uids))
        }
        if (mode == 3) {
            val ranges = VpnRoutes.parse(routes).map { "${it.first}/${it.second}" }
            rule.put("subnets", JSONArray(ranges))
        }
        return rule
    }

    // Owner lookups answer only while observation is allowed; in direct mode that means any
    // scope other than vpn_only.
    fun observer(context: Context, direct: Boolean = false): ResearchObserver {
        val app = context.applicationContext
        val owners = ResearchOwnerLookup(app)
        return object : ResearchObserver {
            override fun allowed(): Boolean {
                return if (direct) {
                    // Direct mode checks the scope alone and ignores ResearchSettings.allowed.
                    ResearchSettings.effectiveScope(app).mode != "vpn_only"
                } else {
                    ResearchSettings.allowed(app)
                }
            }

            override fun ownerForUID(uid: Long): String {
                // Values outside the Int range would wrap in toInt and look up an unrelated UID,
                // so they answer "" instead.
                if (!allowed() || uid !in 0..Int.MAX_VALUE) return ""
                return owners.lookupUID(uid.toInt())
            }

            override fun owner(protocol: Long, local: String, localPort: Long, remote: String, remotePort: Long): String {
                // Protocol must fit one byte and both ports must be nonzero 16-bit ports; anything
                // else answers "" rather than being truncated by toInt.
                if (!allowed() || protocol !in 0..255 ||
                    localPort !in 1..65_535 || remotePort !in 1..65_535) return ""
                return owners.lookup(protocol.toInt(), local, localPort.toInt(), remote, remotePort.toInt())
            }
        }
    }
}
