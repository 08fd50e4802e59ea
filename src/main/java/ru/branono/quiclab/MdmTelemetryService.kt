package ru.branono.quiclab

import android.app.Service
import android.content.Context
import android.content.Intent

/** The telemetry collector's service; this part of the program only stops it. */
class MdmTelemetryService : Service() {
    override fun onBind(intent: Intent?) = null

    companion object {
        fun stop(c: Context) { c.stopService(Intent(c, MdmTelemetryService::class.java)) }
    }
}
