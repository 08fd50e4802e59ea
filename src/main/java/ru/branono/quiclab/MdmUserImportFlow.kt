/*
 * Imports a user configuration file into a copy of an MDM draft, driving the user through a chain
 * of dialogs. `start` checks the incoming JSON, keeps its document as the draft and opens a file
 * picker. `result` reads the chosen file on the worker, asks for a password when the file is
 * age-encrypted, decodes it, then asks for an import mode and a draft profile for each reference.
 * Blocking work goes through `background`, and the UI steps run on the main thread. Every outcome
 * passes through `finish`, which closes the flow before calling `complete`, so later callbacks see
 * `alive()` as false and stop.
 */
package ru.branono.quiclab

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Intent
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import java.util.UUID
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject

/**
 * `current` runs before each step and inside worker tasks, and any exception it throws ends the
 * flow through `fail`. `complete` gets either the prepared JSON or a user-facing message.
 */
class MdmUserImportFlow(
    private val activity: Activity,
    private val worker: ExecutorService,
    private val current: () -> Unit,
    private val complete: (JSONObject?, String?) -> Unit,
) {
    /**
     * Holds the raw file contents between reading and decoding, and is zeroed after decoding or on
     * close.
     */
    private var bytes: ByteArray? = null
    /**
     * The draft is parsed again from text, so it does not share objects with the parsed input.
     */
    private var draft: JSONObject? = null
    private var bundle: String? = null
    private var dialog: AlertDialog? = null
    /**
     * Once this is true, `alive()` stays false, and every pending dialog or worker callback
     * becomes a no-op.
     */
    private var closed = false

    fun start(body: String) {
        try {
            current()
            val source = body.toByteArray()
            // Caps the request at 1048576 UTF-8 bytes, which is 1024 × 1024.
            require(source.size <= 1048576)
            val input = JSONObject(body)
            // The object must have exactly one key, "document". An extra or missing key throws and
            // ends in `fail`.
            require(input.keys().asSequence().toSet() == setOf("document"))
            draft = JSONObject(input.getJSONObject("document").toString())
            // Accepts any MIME type; the picker outcome is expected to come back through `result`.
            activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE), REQUEST)
        } catch (_: Exception) { fail() }
    }

    fun result(code: Int, data: Intent?) {
        if (!alive()) return
        val uri = data?.data
        // A dismissed picker or a missing URI counts as a cancel, not a failure.
        if (code != Activity.RESULT_OK || uri == null) return cancel()
        background({
            // Only content URIs are read. Any other scheme throws on the worker and leads to
            // `fail`.
            require(uri.scheme == ContentResolver.SCHEME_CONTENT)
            activity.contentResolver.openInputStream(uri).use { MdmUserImport.read(requireNotNull(it)) }
        }) {
            bytes = it
            // age-encrypted files need a password before decoding
            if (String(it.take(22).toByteArray(), Charsets.US_ASCII).startsWith("age-encryption.org/v1"))
                // Files shorter than 22 bytes still reach this check, because `take` returns fewer
                // bytes. Files that are not encrypted decode with an empty password.
                password()
            else decode("")
        }
    }
    /**
     * The entered text is cleared on every exit path. The field is excluded from autofill and from
     * saved instance state.
     */
    private fun password() {
        val field = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            isSaveEnabled = false; importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS; hint = "Пароль файла"
        }
        dialog = AlertDialog.Builder(activity).setTitle("Пароль зашифрованного конфига").setView(field)
            .setNegativeButton("Отмена") { _, _ -> field.text.clear(); cancel() }
            .setPositiveButton("Продолжить") { _, _ ->
                val value = field.text.toString(); field.text.clear(); decode(value)
            }.setOnCancelListener { field.text.clear(); cancel() }.create().also {
                // The secure flag keeps the password dialog out of screenshots and the recents
                // preview.
                it.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                it.setOnDismissListener { field.text.clear() }; it.show()
            }
    }
    private fun decode(password: String) {
        // Returns silently if `close` has already dropped the bytes.
        val source = bytes ?: return
        // The `finally` block zeroes the file bytes whether decoding succeeds or throws.
        background({ try { MdmUserImport.decode(source, password) } finally { source.fill(0) } }) {
            bytes = null; bundle = it; chooseMode()
        }
    }
    private fun chooseMode() {
        dialog = AlertDialog.Builder(activity).setTitle("Импортировать в MDM-черновик")
            .setItems(arrayOf("Добавить подключения", "Обновить выбранные подключения", "Заменить весь конфиг")) { _, which ->
                val mode = listOf("add", "update", "replace")[which]
                if (mode == "replace") {
                    dialog = AlertDialog.Builder(activity)
                        .setTitle("Заменить конфигурацию в черновике?")
                        .setMessage("Подключения будут заменены в черновике. Отправка на сервер выполняется отдельно кнопкой «Отправить».")
                        .setPositiveButton("Подготовить") { _, _ -> mapProfiles(mode) }
                        .setNegativeButton("Отмена") { _, _ -> cancel() }.setOnCancelListener { cancel() }.show()
                } else mapProfiles(mode)
            }.setNegativeButton("Отмена") { _, _ -> cancel() }.setOnCancelListener { cancel() }.show()
    }
    private fun mapProfiles(mode: String) { try { current()
        val root = JSONObject(requireNotNull(bundle)); val payload = root.getJSONObject("payload")
        // Collects the ids of the bundled profiles, allowing at most 32. If there is no "profiles"
        // array, the set is empty.
        val imported = payload.optJSONArray("profiles")?.let { profiles -> require(profiles.length() <= 32)
            (0 until profiles.length()).map { profiles.getJSONObject(it).getString("id") } }?.toSet().orEmpty()
        val fields = ConfigurationReferences.names(payload).entries.toList(); require(fields.size <= 128)
        // The draft's "profiles" array must exist and hold no more than 32 entries. Otherwise this
        // throws and ends in `fail`.
        mapProfilesStep(fields, mode, linkedMapOf(), imported, draft!!.getJSONArray("profiles").also { require(it.length() <= 32) }, 0)
    } catch (_: Exception) { fail() } }

    // Maps each referenced profile to a draft profile, one dialog per reference
    private fun mapProfilesStep(
        fields: List<Map.Entry<String, String>>, mode: String, selected: LinkedHashMap<String, String>,
        imported: Set<String>, existing: JSONArray, index: Int,
    ) {
        if (!alive()) return
        try {
            current()
            if (index == fields.size) return prepare(mode, selected)
            val field = fields[index]
            // Outside "update" mode, a reference to a bundled profile gets a fresh UUID instead of
            // a prompt. For example, in "add" mode with references a and b and imported {a}, a
            // gets a UUID and only b shows a dialog.
            if (mode != "update" && field.key in imported) {
                selected[field.key] = UUID.randomUUID().toString()
                return mapProfilesStep(fields, mode, selected, imported, existing, index + 1)
            }
            // Draft profiles already chosen are left out, so each draft profile takes at most one
            // reference. With 2 draft profiles and 3 prompted references, the third prompt finds
            // no targets and fails.
            val targets = (0 until existing.length()).map { existing.getJSONObject(it) }
                .filter { it.getString("id") !in selected.values }
            require(targets.isNotEmpty())
            dialog = AlertDialog.Builder(activity).setTitle("Куда импортировать: ${field.value.take(100)}")
                .setItems(targets.map { "${it.getString("name").take(100)} · ${it.getString("id").take(8)}" }
                    .toTypedArray()) { _, chosen ->
                    selected[field.key] = targets[chosen].getString("id")
                    // The next step starts from the click handler, carrying the mapping built so
                    // far in `selected`.
                    mapProfilesStep(fields, mode, selected, imported, existing, index + 1)
                }.setNegativeButton("Отмена") { _, _ -> cancel() }.setOnCancelListener { cancel() }.show()
        } catch (_: Exception) { fail() }
    }
    private fun prepare(mode: String, profileMap: Map<String, String>) {
        val profiles = draft ?: return; val importPayload = bundle ?: return
        background({ MdmUserImport.prepare(profiles, importPayload, mode, profileMap) }) { finish(it, null) }
    }
    private fun <T> background(work: () -> T, handler: (T) -> Unit) {
        if (!alive()) return
        try { worker.execute { val result = runCatching { current(); work() }
            // A result that arrives after the flow has ended is discarded, and a byte array result
            // is zeroed first.
            activity.runOnUiThread { if (!alive()) return@runOnUiThread wipe(result); try { current(); result.fold(handler, { fail() }) }
            catch (_: Exception) { wipe(result); fail() } } } }
        catch (_: Exception) { fail() }
    }

    private fun <T> wipe(result: Result<T>) {
        (result.getOrNull() as? ByteArray)?.fill(0)
    }

    private fun cancel() = finish(null, "Импорт отменён. Черновик не изменён.")
    private fun fail() = finish(null, "Не удалось импортировать. Проверьте формат, пароль, сопоставление профилей и состояние MDM. Черновик не изменён.")

    private fun finish(value: JSONObject?, error: String?) {
        // `close` runs before `complete` and sets `closed`, so `complete` is called at most once.
        if (!alive()) return; close(); complete(value, error)
    }
    private fun alive() = !closed && !activity.isFinishing && !activity.isDestroyed

    /**
     * The host may call this directly; in that case `complete` is not invoked.
     */
    fun close() {
        closed = true; bytes?.fill(0); bytes = null; draft = null; bundle = null
        dialog?.dismiss(); dialog = null
    }
    companion object { const val REQUEST = 19785 }
}
