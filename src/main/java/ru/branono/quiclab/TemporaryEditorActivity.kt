/*
 * Shows a screen for granting a server temporary access to edit this app's settings, and for
 * ending that access. An invitation is read from the launching intent's data or extra, or from a
 * pasted link. render rebuilds the panel and picks the first matching state: a running session in
 * TemporaryEditorRuntime, MDM management, a parsed invitation awaiting consent, or a prompt to
 * scan or paste a link. While the activity is resumed, tick refreshes the status line once a
 * second.
 */
package ru.branono.quiclab

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class TemporaryEditorActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var ui: ClientUi; private lateinit var panel: LinearLayout; private lateinit var status: TextView
    /**
     * A parsed invitation not yet accepted or cancelled; it is cleared after start, stop or
     * cancel, so render falls back to the entry prompt.
     */
    private var invitation: TemporaryEditorInvitation? = null

    /**
     * Splits the remaining seconds into minutes and seconds, e.g. 125 gives "2 мин 5 с", then
     * reposts itself one second later until onPause removes it.
     */
    private val tick = object : Runnable { override fun run() { val c = TemporaryEditorRuntime.current; status.text = TemporaryEditorRuntime.status + if (c != null) "\nОсталось ${c.lease.remainingSeconds() / 60} мин ${c.lease.remainingSeconds() % 60} с" else ""; handler.postDelayed(this, 1_000) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); ui = ClientUi(this)
        val raw = intent.dataString ?: intent.getStringExtra("editor_invitation")
        // Removes the link from the intent once read, so later reads of this intent find no
        // invitation.
        intent.data = null; intent.removeExtra("editor_invitation")
        // A malformed link becomes null instead of throwing, so the user sees the entry prompt.
        invitation = runCatching { raw?.let { TemporaryEditorInvitation.parse(it) } }.getOrNull()
        val root = ui.column(); root.addView(ui.button("Назад") { finish() })
        panel = ui.column(); root.addView(ScrollView(this).apply { addView(panel) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        ui.install(root); render()
    }

    private fun render() {
        // status is recreated on every render so tick writes to the visible view; render runs in
        // onCreate before onResume posts tick, so the lateinit is set by then.
        panel.removeAllViews(); panel.addView(ui.text("Временный WEB-редактор", 22f, true)); status = ui.text(TemporaryEditorRuntime.status); panel.addView(status)
        val current = TemporaryEditorRuntime.current
        if (current != null) {
            panel.addView(ui.text("Сервер: ${current.invitation.endpoint}"))
            // Stops both the runtime session and the service, then rerenders into the no-session
            // state.
            panel.addView(ui.button("Завершить доступ", true) { TemporaryEditorRuntime.stop(); stopService(Intent(this, TemporaryEditorService::class.java)); invitation = null; render() })
            return
        }
        // Under MDM no invitation is offered, even a parsed one.
        if (MdmConfiguration.managed(this)) {
            panel.addView(ui.text("Настройками управляет MDM. Используйте редактор устройства в админке вашего MDM-сервера: изменения будут сохранены на сервере и доставлены через MDM. Временная сессия не может обойти это управление."))
            panel.addView(ui.button("Управление устройством (MDM)") { startActivity(Intent(this, MdmEnrollActivity::class.java)) }); return
        }
        val checked = invitation
        if (checked == null) {
            panel.addView(ui.text("В админке сервера откройте «WEB-редактор» и создайте сессию. Затем отсканируйте QR или вставьте ссылку."))
            panel.addView(ui.button("Сканировать QR") { startActivity(Intent(this, ProfileScanActivity::class.java).putExtra("editor_only", true)) })
            // Saving is disabled so a pasted link is not restored from saved view state.
            val input = EditText(this).apply { hint = "quiclab://editor/pair#…"; isSaveEnabled = false }; panel.addView(input)
            panel.addView(ui.button("Проверить ссылку") { try { invitation = TemporaryEditorInvitation.parse(input.text.toString().trim()); render() } catch (e: Exception) { status.text = "Неверная ссылка редактора" } })
            return
        }
        panel.addView(ui.text("Сервер: ${checked.endpoint}\nСрок доступа: ${checked.minutes} минут", 18f, true))
        panel.addView(ui.text("Сервер получит текущие настройки и сможет изменить подключения, DNS, лимиты, диагностику и выбор приложений. Существующие ключи VPN не отправляются. Применение может переподключить работающий VPN. Изменения сохранятся после завершения доступа. MDM, геолокация и команды включения VPN не разрешаются. Доступ можно завершить здесь или из уведомления; после закрытия процесса он не возобновится."))
        // If start throws, only the status text changes and the invitation stays for another
        // attempt.
        panel.addView(ui.button("Разрешить редактирование", true) { try { TemporaryEditorRuntime.start(this, checked); invitation = null; render() } catch (e: Exception) { status.text = "Не удалось открыть редактор. Проверьте права и настройки MDM." } })
        panel.addView(ui.button("Отмена") { invitation = null; render() })
    }

    override fun onResume() { super.onResume(); handler.post(tick) }
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }
}
