package ru.branono.quiclab

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

/** The device's MDM document: binding, rights, secret, server flags, probe markers and queued events. */
class MdmStore(c: Context) {
    private val file = AtomicFile(File(c.applicationContext.filesDir, "mdm.json"))

    fun document(): JSONObject = synchronized(MdmStore) {
        try { file.openRead().use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) } } catch (_: FileNotFoundException) { JSONObject() }
    }

    fun edit(block: (JSONObject) -> Unit) = synchronized(MdmStore) {
        val root = document(); block(root)
        val stream = file.startWrite()
        try { stream.write(root.toString().toByteArray()); file.finishWrite(stream) } catch (e: Exception) { file.failWrite(stream); throw e }
    }

    fun read(): MdmState {
        val root = document()
        val binding = root.optJSONObject("binding")?.let { MdmBinding(it.getString("id"), it.getLong("epoch"), it.getString("endpoint")) }
        return MdmState(root.optBoolean("active"), root.optBoolean("cleanupPending"), root.optBoolean("pendingEnrollment"), binding,
            MdmRights.parse(root.optJSONObject("rights")), root.optLong("localGeneration"), root.optBoolean("standaloneResearch"),
            root.optBoolean("standaloneResearchDirect"), ResearchScope.parse(root.optJSONObject("researchScope")))
    }

    fun secret(): String = document().optString("secret")
    fun setStandaloneResearch(value: Boolean) = edit { it.put("standaloneResearch", value) }
    fun setStandaloneResearchDirect(value: Boolean) = edit { it.put("standaloneResearchDirect", value) }
    fun setResearchScope(scope: ResearchScope) = edit { it.put("researchScope", scope.json()) }

    companion object
}
