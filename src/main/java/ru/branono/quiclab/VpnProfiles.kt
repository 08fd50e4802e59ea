package ru.branono.quiclab

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * The ordered profile list lives in "vpn_profiles" as JSON; each profile's settings live in their
 * own file, "vpn" for id "default" and "vpn_<id>" otherwise.
 */
object VpnProfiles {
    data class Profile(val id: String, val name: String)

    internal fun meta(c: Context): SharedPreferences = c.getSharedPreferences("vpn_profiles", Context.MODE_PRIVATE)

    fun list(c: Context): List<Profile> {
        val array = JSONArray(meta(c).getString("profiles", "[]"))
        return (0 until array.length()).map { array.getJSONObject(it).let { p -> Profile(p.getString("id"), p.getString("name")) } }
    }

    /** The stored current profile, else the first one; "default" when there is none. */
    fun current(c: Context): Profile {
        val profiles = list(c); val id = meta(c).getString("current", "default")
        return profiles.firstOrNull { it.id == id } ?: profiles.firstOrNull() ?: Profile("default", "")
    }

    fun multiple(c: Context) = meta(c).getBoolean("multiple", false)
    fun enabled(c: Context): Set<String> = meta(c).getStringSet("multiple_enabled", emptySet()).orEmpty()
    fun preferences(c: Context, id: String): SharedPreferences = c.getSharedPreferences(if (id == "default") "vpn" else "vpn_$id", Context.MODE_PRIVATE)
}
