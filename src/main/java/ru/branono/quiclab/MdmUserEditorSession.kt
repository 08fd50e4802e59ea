/*
 * Runs MDM config editor read and save calls in a session pinned to the state and binding captured
 * when it was constructed. Each request re-checks that state, validates the draft's keys and
 * sizes, and builds a versioned body carrying the binding id and epoch. It then passes that body
 * to the injected exchange and checks the state again. After close(), every check fails.
 */
package ru.branono.quiclab

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

/** Editor session tied to the MDM binding present when it was opened; close() invalidates it. */
class MdmUserEditorSession(
    private val state: () -> MdmState,
    private val secret: () -> String,
    private val exchange: (MdmBinding, String, JSONObject, String) -> String,
    private val submitted: () -> Unit,
) : Closeable {
    private val closed = AtomicBoolean(false)
    /**
     * Captured once at construction, so later calls to checkCurrent compare against the state at
     * the moment the editor opened.
     */
    private val initial = state()
    private val binding = initial.binding
    /**
     * Fails if the session is closed, if config rights or activity were lost, if cleanup is
     * pending, or if the local generation, binding id or epoch differ. error() throws
     * IllegalStateException.
     */
    internal fun checkCurrent() {
        val now = state()
        val same = !closed.get() && initial.active && initial.rights.config && binding != null &&
            now.active && now.rights.config && !now.cleanupPending &&
            now.localGeneration == initial.localGeneration && now.binding?.id == binding.id &&
            now.binding?.epoch == binding.epoch
        if (!same) error("Привязка MDM изменилась. Откройте редактор заново.")
    }

    @Throws(JSONException::class)
    fun request(operation: String, raw: String): JSONObject {
        checkCurrent()
        // Kotlin's toByteArray() encodes as UTF-8, so the 1048576-byte limit counts encoded bytes
        // rather than characters.
        require(raw.toByteArray().size <= 1048576)
        val draft = JSONObject(raw)
        val allowed = when (operation) {
            "read" -> emptySet()
            "save" -> setOf("policyRevision", "expectedRevision", "expectedGeneration", "requestId", "document")
            else -> error("Недоступная операция")
        }
        // The key set must match exactly, so a read draft must be "{}" and a save draft needs all
        // five keys and nothing more.
        require(draft.keys().asSequence().toSet() == allowed)
        // checkCurrent already required a non-null binding, so this assertion cannot fail here.
        val owner = binding!!
        val body = JSONObject()
            .put("version", 1).put("bindingId", owner.id).put("epoch", owner.epoch)
        if (operation == "save") {
            for (key in listOf("policyRevision", "expectedRevision", "expectedGeneration")) {
                // getLong throws JSONException for a missing or non-numeric key, and the require
                // call rejects negative values.
                val value = draft.getLong(key); require(value >= 0); body.put(key, value)
            }
            val requestId = draft.getString("requestId"); require(requestId.length in 1..96); body.put("requestId", requestId)
            body.put("document", draft.getJSONObject("document"))
        }
        val path = if (operation == "read") "config-editor" else "config-submit"
        val response = exchange(owner, path, body, secret())
        // A response that arrives after the binding changed or the session closed is discarded by
        // this throw.
        checkCurrent()
        // Read responses may reach 3 MiB, while save responses are held to the same 1 MiB as
        // drafts.
        val maximum = if (operation == "read") 3145728 else 1048576
        require(response.toByteArray().size <= maximum)
        val result = JSONObject(response)
        if (operation == "save") {
            require(result.getLong("revision") > 0)
            // Invoked only after the server reports a positive revision.
            submitted()
        } else {
            val returned = result.getJSONObject("binding")
            // A read response must echo the session's own binding id and epoch, otherwise it is
            // rejected.
            require(returned.getString("id") == owner.id && returned.getLong("epoch") == owner.epoch)
        }
        return result
    }

    override fun close() { closed.set(true) }
}
