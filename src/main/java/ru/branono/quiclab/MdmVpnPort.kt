package ru.branono.quiclab

/** The VPN side effect of a configuration apply. */
fun interface MdmVpnPort { fun reconnect() }
