/*
 * Exception carrying the reason a probe phase was skipped.
 */
package ru.branono.quiclab

internal class ProbePhaseSkipped(val reason: String) : Exception(reason)
