/*
 * Pairs the health of a vless probe and an ha probe.
 */
package ru.branono.quiclab

data class ProbeAvailability(val vless: ProbeHealth, val ha: ProbeHealth)
