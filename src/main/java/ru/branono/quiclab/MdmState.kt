package ru.branono.quiclab

import org.json.JSONObject

data class MdmBinding(val id: String, val epoch: Long, val endpoint: String)

data class MdmRights(val vpn: Boolean, val telemetry: Boolean, val config: Boolean, val research: Boolean, val researchDirect: Boolean) {
    fun json(): JSONObject = JSONObject().put("vpn", vpn).put("telemetry", telemetry).put("config", config).put("research", research).put("researchDirect", researchDirect)

    companion object {
        fun parse(value: JSONObject?) = MdmRights(value?.optBoolean("vpn") == true, value?.optBoolean("telemetry") == true,
            value?.optBoolean("config") == true, value?.optBoolean("research") == true, value?.optBoolean("researchDirect") == true)
    }
}

data class MdmState(
    val active: Boolean,
    val cleanupPending: Boolean,
    val pendingEnrollment: Boolean,
    val binding: MdmBinding?,
    val rights: MdmRights,
    val localGeneration: Long,
    val standaloneResearch: Boolean,
    val standaloneResearchDirect: Boolean,
    val researchScope: ResearchScope,
)
