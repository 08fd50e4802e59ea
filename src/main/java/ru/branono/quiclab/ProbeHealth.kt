/*
 * Probe states: live, failed, unknown, or not applicable.
 */
package ru.branono.quiclab

enum class ProbeHealth { LIVE, FAILED, UNKNOWN, NOT_APPLICABLE }
