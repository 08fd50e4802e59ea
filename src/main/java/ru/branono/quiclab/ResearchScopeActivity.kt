package ru.branono.quiclab

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

/**
 * Lets the user pick the research scope mode and the extra apps to analyse, and set the standalone
 * direct-traffic consent. Controls are disabled while MDM holds the configuration.
 */
class ResearchScopeActivity : Activity() {
    /**
     * Stored mode keys, in the same order as the spinner labels, so a spinner position maps to a
     * key by index in both directions.
     */
    private val values = listOf("vpn_only", "vpn_plus_apps", "all_apps")
    private lateinit var modes: Spinner
    private lateinit var status: TextView
    private lateinit var directConsent: CheckBox
    private lateinit var applyScope: Button
    private lateinit var chooseApps: Button
    /**
     * Extra app package names. They are seeded from saved state or the stored scope and replaced
     * by the picker result; they are only persisted when save runs.
     */
    private var packages: Set<String> = emptySet()

    override fun onCreate(saved: Bundle?) { super.onCreate(saved); render(saved) }
    /**
     * Re-reads consent and MDM state on every return, for example after coming back from
     * MdmEnrollActivity.
     */
    override fun onResume() { super.onResume(); refreshConsent() }

    private fun refreshConsent() {
        // onResume can run before render has assigned the views, so this returns early rather than
        // touching an uninitialised lateinit.
        if (!::directConsent.isInitialized) return
        val value = MdmStore(this).read()
        // With a binding the consent reflects the MDM rights; without one it reflects the locally
        // stored standalone flag.
        directConsent.isChecked = if (value.binding != null) value.rights.researchDirect else value.standaloneResearchDirect
        // A pending enrollment is enough to lock the scope controls. The consent checkbox stays
        // clickable and handles the MDM case itself.
        val managed = value.pendingEnrollment || (value.binding != null && value.active && value.rights.config)
        modes.isEnabled = !managed
        chooseApps.isEnabled = !managed
        applyScope.isEnabled = !managed
        status.text = if (managed) "Охватом управляет MDM. Измените режим в веб-редакторе устройства."
        else if (ResearchSettings.supported(this)) "Дополнительных приложений: ${packages.size}"
        else "Расширенный анализ недоступен для выбранных транспортов. Список сохранён."
    }

    private fun render(saved: Bundle? = null) {
        val ui = ClientUi(this)
        val content = ui.column().also(ui::install)
        content.addView(ui.button("Назад") { finish() })
        val panel = ui.column()
        val scroll = ScrollView(this).apply { addView(panel) }
        content.addView(scroll)
        val card = ui.card(panel)
        card.addView(ui.text("Охват исследования", 22f, true))
        val state = MdmStore(this).read(); val scope = state.researchScope
        // A saved bundle takes precedence, so an app selection not yet applied survives
        // recreation.
        packages = saved?.getStringArrayList("packages")?.toSet() ?: scope.packages
        directConsent = CheckBox(this).apply { text = "Анализ трафика вне VPN"; isChecked = if (state.binding != null) state.rights.researchDirect else state.standaloneResearchDirect
            setOnClickListener {
                // A binding or a pending enrollment sends the user to enrollment. The box is then
                // reset to the rights value, which undoes the click.
                val item = MdmStore(this@ResearchScopeActivity).read(); val mdmManaged = item.binding != null || item.pendingEnrollment
                if (mdmManaged) {
                    startActivity(Intent(this@ResearchScopeActivity, MdmEnrollActivity::class.java))
                    isChecked = item.rights.researchDirect
                } else {
                    // The checked state is captured on the UI thread. The store write and the
                    // change notification run on a background thread, and isDestroyed guards the
                    // views when the result is posted back.
                    val desired = isChecked
                    Thread {
                        val result = runCatching { MdmStore(this@ResearchScopeActivity).setStandaloneResearchDirect(desired); ResearchSettings.changed() }
                        runOnUiThread { if (!isDestroyed) {
                            result.onFailure { status.text = "Не удалось сохранить согласие" }
                            result.onSuccess {
                                // Withdrawing consent only moves the spinner back to index 0,
                                // "vpn_only". Nothing is persisted until Apply is pressed.
                                if (!desired) modes.setSelection(0)
                                status.text = "Согласие сохранено"
                            }
                        } }
                    }.start()
                } }
        }
        card.addView(directConsent)
        card.addView(ui.text("Дополнительное разрешение на отправку имён приложений, адресов, объёмов и открытого DNS прямых соединений. Основное согласие на исследование также должно быть включено. DoH/DoT не расшифровываются."))
        modes = Spinner(this).apply {
            adapter = ArrayAdapter(this@ResearchScopeActivity, android.R.layout.simple_spinner_dropdown_item, listOf("Только VPN", "VPN + выбранные приложения", "Все приложения"))
            // A saved position restores an unapplied choice; otherwise the stored mode key is
            // looked up in values.
            setSelection(saved?.getInt("mode") ?: values.indexOf(scope.mode))
        }
        card.addView(modes)
        chooseApps = ui.button("Выбрать приложения для анализа") {
            // Request code 21 is the one onActivityResult matches. The current set is passed so
            // the picker opens preselected.
            startActivityForResult(Intent(this, AppSelectionActivity::class.java)
                .putExtra("title", "Приложения для анализа")
                .putExtra("explanation", "Этот список дополняет VPN-трафик. Выбранные приложения сохраняют свой маршрут.")
                .putStringArrayListExtra("apps", ArrayList(packages)), 21)
        }
        card.addView(chooseApps)
        card.addView(ui.text("Только при включённом VPN, для QUIC/HTTPS. Прямые соединения идут через Wi-Fi/LTE без VPN-сервера. Системный DNS следует общей DNS-политике; его приложение может быть неизвестно. IPv6 в перехваченном трафике блокируется."))
        // This initial text is overwritten by refreshConsent in onResume.
        status = ui.text(if (ResearchSettings.supported(this)) "Дополнительных приложений: ${packages.size}" else "Расширенный анализ недоступен для выбранных транспортов. Список сохранён."); card.addView(status)
        applyScope = ui.button("Применить", true) {
            // A running VPN reconnects on reconfigure, so the user confirms first; otherwise the
            // scope saves immediately.
            val action = { save() }
            if (LabVpnService.active)
                AlertDialog.Builder(this)
                    .setTitle("Применить охват?")
                    .setMessage("Для изменения списка перехватываемых приложений VPN кратковременно переподключится.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Применить") { _, _ -> action() }
                    .show()
            else action()
        }
        card.addView(applyScope)
    }

    private fun save() {
        // The spinner position is read here on the UI thread, before the worker starts.
        val scope = ResearchScope(values[modes.selectedItemPosition], packages)
        Thread {
            val result = runCatching {
                val state = MdmStore(this@ResearchScopeActivity).read()
                // error throws, so an MDM-configured device stops here. The message ends up in the
                // status text.
                if (state.active && state.rights.config) error("Охватом управляет MDM")
                if (scope.mode != "vpn_only") {
                    // Every profile in use must run over QUIC or HTTPS
                    val checked = if (VpnProfiles.multiple(this@ResearchScopeActivity)) VpnProfiles.enabled(this@ResearchScopeActivity)
                    else setOf(VpnProfiles.current(this@ResearchScopeActivity).id)
                    // An empty profile set also fails. For example, two enabled profiles where one
                    // uses any transport other than quic or https reject the whole scope.
                    check(checked.isNotEmpty() && checked.all { id -> VpnProfiles.preferences(this@ResearchScopeActivity, id).getString("transport", "quic") in setOf("quic", "https") }) { "Расширенный анализ доступен только для QUIC/HTTPS" }
                }
                MdmStore(this@ResearchScopeActivity).setResearchScope(scope)
                ResearchSettings.changed()
            }
            runOnUiThread { if (!isDestroyed) {
                // The exception message is shown on failure; the success text is shown otherwise.
                status.text = result.exceptionOrNull()?.message ?: "Настройки сохранены"
                // The reconfigure intent is sent only after a successful save and only while the
                // VPN service reports itself active.
                if (result.isSuccess && LabVpnService.active)
                    startForegroundService(Intent(this@ResearchScopeActivity, LabVpnService::class.java).setAction("research-reconfigure"))
            } }
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no list keeps the previous set. The count is shown without the supported
        // or managed wording that refreshConsent uses.
        if (requestCode == 21 && resultCode == RESULT_OK) { packages = data?.getStringArrayListExtra("apps")?.toSet() ?: packages; status.text = "Дополнительных приложений: ${packages.size}" }
    }

    override fun onSaveInstanceState(out: Bundle) {
        // These keys are exactly the ones render reads back from the saved bundle.
        out.putStringArrayList("packages", ArrayList(packages))
        out.putInt("mode", modes.selectedItemPosition)
        super.onSaveInstanceState(out)
    }
}
