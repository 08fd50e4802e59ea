/*
 * Reads import files into memory under a 2 MiB cap and builds an import candidate from a copy of
 * the current draft using Mobile.prepareConfigurationImport. The draft's profileSelection is
 * withheld from that call and then put back into the result's "candidate" object.
 */
package ru.branono.quiclab

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import mobile.Mobile

import org.json.JSONObject

/** Reads size-limited import files and prepares the import candidate from the current draft. */
object MdmUserImport {
    const val MAX_FILE = 2 * 1024 * 1024
    fun decode(bytes: ByteArray, password: String): String = ConfigurationTransfer.decode(bytes, password)
    @Throws(IOException::class)
    fun read(stream: InputStream): ByteArray {
        val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
        // The file may be exactly MAX_FILE bytes. A chunk that would push the total past the cap
        // throws IllegalArgumentException, and the read buffer is zeroed in every case.
        try { while (true) { val read = stream.read(buffer); if (read < 0) break; require(output.size() + read <= MAX_FILE); output.write(buffer, 0, read) }; return output.toByteArray() }
        finally { buffer.fill(0) }
    }

    fun prepare(draft: JSONObject, bundle: String, mode: String, mapping: Map<String, String>): JSONObject {
        // The toString round-trip makes a copy, so removing profileSelection leaves the caller's
        // draft untouched.
        val preserved = JSONObject(draft.toString()); val selectionPolicy = preserved.remove("profileSelection")
        val decisions = JSONObject().put("mode", mode).put("mapping", JSONObject(mapping))
        val candidate = JSONObject(Mobile.prepareConfigurationImport(preserved.toString(), bundle, decisions.toString()))
        if (selectionPolicy != null) candidate.getJSONObject("candidate").put("profileSelection", selectionPolicy)
        // This uses the same 1048576-byte limit that MdmUserEditorSession applies to save drafts.
        require(candidate.toString().toByteArray().size <= 1048576)
        return candidate
    }
}
