package ru.branono.quiclab

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** Shows the MDM state; enrols with a server address and code, leaves MDM, switches quiet mode. */
class MdmEnrollActivity : Activity() {
    private lateinit var ui: ClientUi
    private lateinit var panel: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state); ui = ClientUi(this)
        val root = ui.column(); root.addView(ui.button("Назад") { finish() })
        panel = ui.column(); root.addView(panel); ui.install(root); render()
    }

    private fun render(message: String = "") {
        panel.removeAllViews()
        panel.addView(ui.text("Управление устройством (MDM)", 22f, true))
        val state = MdmStore(this).read(); val binding = state.binding
        status = ui.text(message); panel.addView(status)
        if (binding == null) {
            panel.addView(ui.text("Устройство не подключено к MDM."))
            val server = EditText(this).apply { hint = "https://mdm.example"; setSingleLine() }
            val code = EditText(this).apply { hint = "Код подключения"; setSingleLine(); isSaveEnabled = false }
            panel.addView(server); panel.addView(code)
            panel.addView(ui.button("Подключить", true) { work("Подключаем…") { enroll(server.text.toString().trim().trimEnd('/'), code.text.toString().trim()) } })
            return
        }
        val r = state.rights
        panel.addView(ui.text("Сервер: ${binding.endpoint}\nУстройство: ${binding.id} · эпоха ${binding.epoch}\n" +
            "Состояние: ${if (state.active) "активно" else "приостановлено"} · режим ${MdmBackground.mode(this)}\n" +
            "Права: VPN ${yes(r.vpn)}, телеметрия ${yes(r.telemetry)}, настройки ${yes(r.config)}, исследование ${yes(r.research)}, прямой трафик ${yes(r.researchDirect)}"))
        panel.addView(CheckBox(this).apply {
            text = "Тихий режим (синхронизация заданиями)"; isChecked = MdmBackground.quiet(this@MdmEnrollActivity)
            setOnCheckedChangeListener { _, on -> work("Сохраняем…") { MdmBackground.setQuiet(this@MdmEnrollActivity, on); MdmRuntime.restore(this@MdmEnrollActivity, true); "Режим сохранён" } }
        })
        panel.addView(ui.button("Покинуть MDM") { work("Отключаем…") { leave(binding) } })
    }

    private fun yes(value: Boolean) = if (value) "да" else "нет"

    private fun enroll(server: String, code: String): String {
        val body = JSONObject().put("code", code).put("device", Build.MODEL.orEmpty()).put("version", BuildConfig.VERSION_CODE)
        val answer = try {
            JSONObject(MdmTransport(this) { "" }.use { it.post(MdmBinding("", 0, server), "enroll", body.toString()) })
        } catch (e: Exception) { return if ("MDM HTTP status 403" in e.message.orEmpty()) "Код подключения не принят" else "Не удалось подключиться к серверу MDM" }
        MdmStore(this).edit { root ->
            root.put("active", true).put("cleanupPending", false).put("pendingEnrollment", false)
                .put("binding", JSONObject().put("id", answer.getString("bindingId")).put("epoch", answer.getLong("epoch")).put("endpoint", server))
                .put("rights", MdmRights.parse(answer.optJSONObject("rights")).json()).put("secret", answer.getString("secret"))
                .put("localGeneration", root.optLong("localGeneration") + 1).remove("configRevision")
        }
        MdmRuntime.restore(this, true)
        return "Устройство подключено"
    }

    private fun leave(binding: MdmBinding): String {
        runCatching { MdmTransport(this, MdmStore(this)::secret).use { it.post(binding, "leave", JSONObject().put("bindingId", binding.id).put("epoch", binding.epoch).toString()) } }
        MdmStore(this).edit { root ->
            listOf("binding", "rights", "secret", "events", "probes_done", "configRevision").forEach(root::remove)
            root.keys().asSequence().toList().filter { it.startsWith("server_") }.forEach(root::remove)
            root.put("active", false).put("localGeneration", root.optLong("localGeneration") + 1)
        }
        MdmRuntime.restore(this, true)
        return "MDM отключён"
    }

    private fun work(label: String, block: () -> String) {
        status.text = label
        Thread { val text = runCatching(block).getOrElse { it.message ?: "Ошибка" }; runOnUiThread { if (!isDestroyed) render(text) } }.start()
    }
}
