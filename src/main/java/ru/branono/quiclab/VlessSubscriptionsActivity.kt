/*
 * Shows saved VLESS subscriptions and runs a fetch, select, prepare and apply flow for adding or
 * refreshing one. Each slow step goes through run, which executes it on one background thread and
 * posts the result back to the UI thread. The busy flag blocks new actions until that step
 * finishes. After the user confirms, the prepared plan is applied and render rebuilds the whole
 * screen.
 */
package ru.branono.quiclab

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VlessSubscriptionsActivity : Activity() {
    /**
     * A single thread means background steps run one at a time, in the order they were submitted.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    /**
     * Only read and written on the UI thread, so it needs no synchronisation; every button and run
     * check it.
     */
    private var busy = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        render()
    }

    private fun button(text: String, action: () -> Unit) {
        // Clicks are ignored while a background step is running, so a second fetch or apply cannot
        // start.
        body.addView(Button(this).apply { this.text = text; setOnClickListener { if (!busy) action() } })
    }

    private fun render() {
        // Each call replaces the entire content view, so body and status point to new views and
        // any earlier status text is lost.
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).apply { addView(body) })
        body.addView(TextView(this).apply { text = "Подписки VLESS"; textSize = 23f })
        body.addView(TextView(this).apply { text = "HTTPS-ссылка на VLESS (текст, Base64 или JSON Xray). Обновление вручную, после просмотра изменений. Поддерживаются TCP TLS/REALITY. Исчезнувшие записи сохраняются; удалённые вручную могут вернуться при обновлении." })
        status = TextView(this); body.addView(status)
        button("Проверить серверы") { startActivity(Intent(this, VlessProbeActivity::class.java)) }
        button("Добавить подписку") {
            val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            val name = EditText(this).apply { hint = "Название подписки"; setSingleLine() }
            // The URL is masked like a password, kept out of saved instance state and excluded
            // from autofill.
            val url = EditText(this).apply { hint = "https://…"; setSingleLine(); isSaveEnabled = false; importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
            content.addView(name); content.addView(url)
            AlertDialog.Builder(this).setTitle("Подписка VLESS").setView(content).setNegativeButton("Отмена") { _, _ -> url.text.clear() }.setPositiveButton("Загрузить") { _, _ -> submit(url, name) }.show()
        }
        val subscriptions = VlessSubscriptions.list(this)
        // Each stored item must carry name, url and updatedAt, or getString and getLong throw
        // while the screen is built.
        for (id in subscriptions.keys()) {
            val item = subscriptions.getJSONObject(id)
            body.addView(TextView(this).apply { text = "${item.getString("name")} · ${DateFormat.getDateTimeInstance().format(Date(item.getLong("updatedAt")))}" })
            button("Обновить «${item.getString("name")}»") { refresh(item.getString("name"), item.getString("url")) }
        }
        button("Назад") { finish() }
    }

    /**
     * The URL field is cleared before the fetch starts; both the name and the URL are trimmed.
     */
    private fun submit(url: EditText, name: EditText) { val value = url.text.toString().trim(); url.text.clear(); refresh(name.text.toString().trim(), value) }

    private fun refresh(name: String, url: String) {
        // Returns before any network access when the configuration is managed.
        if (MdmConfiguration.managed(this)) { status.text = "Настройками управляет MDM. Приостановите MDM в настройках приложения."; return }
        run("Загружаем подписку…", { VlessSubscriptions.fetch(url) }) { parsed ->
            val selected = VlessSubscriptions.selected(this, url)
            // Entries whose key is among the previously selected ones start ticked, and the
            // listener below updates this array in place.
            val checked = BooleanArray(parsed.entries.size) { selected.contains(parsed.entries[it].key) }
            val labels = parsed.entries.map { "${it.name}\n${it.endpoint}" }.toTypedArray()
            val dialog = AlertDialog.Builder(this)
                .setTitle("Выберите подключения (${parsed.entries.size})")
                .setMultiChoiceItems(labels, checked) { _, which, on -> checked[which] = on }
                .setNegativeButton("Отмена", null)
                .setNeutralButton("Группой", null)
                .setPositiveButton("Отдельно", null)
                .create()
            // Listeners are attached after show so the dialog stays open when nothing is selected.
            dialog.setOnShowListener {
                // The positive button imports entries as separate connections, and the neutral
                // button imports them as one group.
                listOf(AlertDialog.BUTTON_POSITIVE to false, AlertDialog.BUTTON_NEUTRAL to true).forEach { (id, group) ->
                    dialog.getButton(id).setOnClickListener {
                        // With checked [true, false, true], only entries 0 and 2 are kept.
                        val entries = parsed.entries.filterIndexed { i, _ -> checked[i] }
                        if (entries.isEmpty()) { Toast.makeText(this, "Выберите хотя бы одно подключение", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                        dialog.dismiss()
                        // The plan is built from a copy of the parsed result that holds only the
                        // chosen entries.
                        run("Готовим изменения…", { VlessSubscriptions.prepare(this, name, url, parsed.copy(entries = entries), group) }) { plan ->
                            AlertDialog.Builder(this)
                                .setTitle("Изменения подписки")
                                .setMessage(plan.summary + "\nВыбранные серверы импортируются отдельными подключениями или одной группой с автоматической ротацией. DNS, маршрутизация и балансировка Xray не переносятся. Общий лимит — 32 подключения, в одной группе — до 256 серверов. Для переноса группы более 32 серверов нужен обновлённый клиент.\nVPN при применении может переподключиться.")
                                .setNegativeButton("Отмена", null)
                                .setPositiveButton("Применить") { _, _ -> run("Применяем…", { LocalConfigurationApply.apply(this, plan) }) { render(); status.text = "Подписка обновлена" } }
                                .show()
                        }
                    }
                }
            }
            dialog.show()
        }
    }

    /**
     * A call made while busy is dropped silently; otherwise the label is shown until the result
     * arrives.
     */
    private fun <T> run(label: String, value: () -> T, done: (T) -> Unit) {
        if (busy) return; busy = true; status.text = label
        worker.execute {
            // busy is cleared even when the activity is gone, but the callback is skipped. A
            // failure in fetch, prepare or apply always produces the same message.
            runCatching(value).fold({ result -> runOnUiThread { busy = false; if (!isDestroyed && !isFinishing) done(result) } }, {
                runOnUiThread { busy = false; if (!isDestroyed && !isFinishing) status.text = "Не удалось обновить подписку. Проверьте HTTPS-ссылку, доступность сервера, TCP TLS/REALITY, лимиты 32 подключений / 256 серверов в группе и права MDM. Настройки не изменены." }
            })
        }
    }

    /**
     * shutdownNow interrupts a running step, and any callback it still posts is skipped by the
     * isDestroyed check in run.
     */
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }
}
