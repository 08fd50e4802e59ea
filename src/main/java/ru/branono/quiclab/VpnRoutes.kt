package ru.branono.quiclab

import android.net.InetAddresses
import java.net.Inet4Address

object VpnRoutes {
    /** A comma, space or line separated CIDR list as (address, prefix) pairs. */
    fun parse(routes: String): List<Pair<String, Int>> = routes.split(',', ' ', '\n', '\t').map(String::trim).filter(String::isNotEmpty).map { item ->
        val address = InetAddresses.parseNumericAddress(item.substringBefore('/'))
        val prefix = item.substringAfter('/', "").toInt()
        require(prefix in 0..(if (address is Inet4Address) 32 else 128)) { "Неверный маршрут $item" }
        address.hostAddress!! to prefix
    }
}
