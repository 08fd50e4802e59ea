/*
 * Shows VLESS probe results for a chosen subscription as a grid of tappable tiles, with buttons to
 * start, retry or cancel a probe run and spinners for source, network, filter and sort. onCreate
 * builds every view in order into one vertical body inside a ScrollView. render() reads the stored
 * result JSON for the selected source (or a debug preview) and rebuilds the network choices. It
 * then compares a signature string to skip rebuilding when nothing changed, and fills the status
 * text and tiles. The rendering flag keeps spinner callbacks from re-entering render(). Button
 * actions run on a single worker thread and report back on the UI thread. A self-rescheduling
 * refresh polls once a second between onResume and onPause.
 */
package ru.branono.quiclab

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Full-height availability map. Choosing a path opens details; tile labels
 * and contentDescription repeat the result so meaning never depends on color alone.
 */
class VlessProbeActivity : Activity() {
    /**
     * Main-looper handler, so the refresh runnable calls render() on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so start, retry and cancel requests run one after another off the UI
     * thread; onDestroy shuts it down.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var status: TextView
    private lateinit var table: GridLayout
    private lateinit var choose: Spinner
    private lateinit var networks: Spinner
    private lateinit var filter: Spinner
    private lateinit var sort: Spinner
    private lateinit var body: LinearLayout
    private lateinit var scroll: ScrollView
    /**
     * Indices match the positions of the choose spinner, so getOrNull(choose.selectedItemPosition)
     * finds the source. It stays empty in preview mode, so lookups there return null.
     */
    private var sources: List<ProbeSource> = emptyList()
    private var message = ""
    /**
     * Only read in debug builds; a malformed extra turns into null through runCatching, and the
     * screen then uses live data.
     */
    private val preview: JSONObject? by lazy {
        if (BuildConfig.DEBUG) intent.getStringExtra("probe_preview")
            ?.let { runCatching { JSONObject(it) }.getOrNull() } else null
    }
    private var selectedNetwork = ""
    /**
     * Raw network keys in the order the networks spinner lists them, so a spinner position maps
     * back to a key.
     */
    private var shownNetworks: List<String> = emptyList()
    /**
     * True while render() runs. Setting the adapter or selection inside render() fires
     * onItemSelected, and this flag stops that callback from calling render() again.
     */
    private var rendering = false
    /**
     * Joined snapshot of the inputs behind the current tiles; an empty value forces the next
     * render() to redraw.
     */
    private var signature = ""
    /**
     * Reposts itself every 1000 ms until onPause removes it; the signature check makes unchanged
     * ticks skip the view rebuild.
     */
    private val refresh = object : Runnable {
        override fun run() { render(); handler.postDelayed(this, 1000) }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // selectedNetwork defaults to empty; render() replaces it with the first
        // available network when it is not among the shown ones.
        selectedNetwork = b?.getString("network") ?: ""
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(16))
        }
        scroll = ScrollView(this).apply { addView(body) }
        setContentView(scroll)
        text("Карта доступности VLESS", 22f)
        text(
            if (preview != null) "Демонстрационные данные · сеть не используется"
            else "Wi-Fi → разрешённый LTE. При работе на LTE проверяется только LTE. Рабочий VPN не переключается.",
        )
        if (preview == null) {
            val configured = VlessProbeCoordinator.sources(this)
            sources = listOfNotNull(allProbeSource(configured)) + configured
        }
        choose = spinner(if (preview != null) listOf("Пример подписки") else sources.map { it.name })
        // A saved source id wins over the launching intent's extra; an unknown id gives -1 and the
        // spinner stays at position 0.
        val initialSource = b?.getString("source") ?: intent.getStringExtra("source")
        val startIndex = sources.indexOfFirst { it.id == initialSource }
        if (startIndex >= 0) choose.setSelection(startIndex)
        val actionRow = LinearLayout(this)
        body.addView(actionRow)
        listOf("Проверить все" to "start", "Неудачные" to "retry", "Стоп" to "cancel").forEach { (title, action) ->
            val button = Button(this).apply {
                text = title; isEnabled = preview == null && sources.isNotEmpty()
                setOnClickListener {
                    // The run id is read on the UI thread before dispatch; it is empty when the
                    // source has no stored result yet.
                    val source = sources.getOrNull(choose.selectedItemPosition) ?: return@setOnClickListener
                    val previousRunId = VlessProbeCoordinator.results(this@VlessProbeActivity)
                        .optJSONObject(source.id)?.optString("runId").orEmpty()
                    // Only this button is disabled until its request returns, which blocks
                    // repeated taps of the same action.
                    isEnabled = false
                    worker.execute {
                        // Any exception becomes "probe_failed", so the UI callback always receives
                        // a label.
                        val result = runCatching {
                            if (action == "cancel") {
                                if (VlessProbeCoordinator.cancel(previousRunId)) "canceled" else "not_running"
                            } else {
                                VlessProbeCoordinator.start(this@VlessProbeActivity, source.id, action, previousRunId)
                            }
                        }.getOrDefault("probe_failed")
                        runOnUiThread {
                            // The activity can be destroyed while the worker runs, so the callback
                            // touches views only if it still exists.
                            if (!isDestroyed) {
                                isEnabled = true
                                message = probeLabel(result)
                                // Clearing the signature forces a redraw even when the new message
                                // equals the previous one.
                                signature = ""
                                render()
                            }
                        }
                    }
                }
            }
            actionRow.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        networks = spinner(emptyList()).apply {
            tag = "probe_network"
            contentDescription = "Сеть результатов"
        }
        filter = spinner(listOf("Все пути", "VLESS работает", "Ошибки VLESS", "Не проверены"))
        // getInt returns 0 for a missing key, so a fresh start shows the first filter.
        filter.setSelection(b?.getInt("filter") ?: 0)
        sort = spinner(listOf("Порядок подписки", "По RTT"))
        sort.setSelection(b?.getInt("sort") ?: 0)
        status = text("")
        table = GridLayout(this).apply {
            // Usable width in dp, minus 24 for the side padding, divided by 156 dp per tile and
            // clamped to 1–4. For example, 1080 px at density 2.625 gives 411.4 dp; (411.4 − 24) /
            // 156 = 2.48, which makes 2 columns.
            columnCount = ((resources.displayMetrics.widthPixels / resources.displayMetrics.density - 24) / 156).toInt().coerceIn(1, 4)
        }
        body.addView(table)
        text("Нажмите путь для подробностей. RTT измеряется по готовому каналу; успешная проверка не гарантирует скорость или UDP.")
        val change = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only the network spinner needs mapping through shownNetworks; render() reads the
                // other spinners' positions directly.
                if (parent === networks) selectedNetwork = shownNetworks.getOrNull(position) ?: ""
                if (!rendering) render()
            }
        }
        listOf(choose, networks, filter, sort).forEach { it.onItemSelectedListener = change }
        render()
        // Posted so the saved scroll offset is applied after layout gives the content its height.
        scroll.post { scroll.scrollTo(0, b?.getInt("scroll") ?: 0) }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun spinner(values: List<String>) = Spinner(this).also {
        it.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, values); body.addView(it)
    }
    private fun text(value: String, size: Float = 14f) = TextView(this).also {
        it.text = value; it.textSize = size; it.setPadding(dp(2), dp(4), dp(2), dp(4)); body.addView(it)
    }
    /**
     * Formats an ISO-8601 instant in the device locale; an empty or malformed value shows "—".
     */
    private fun date(value: String) = runCatching {
        DateFormat.getDateTimeInstance().format(Date.from(Instant.parse(value)))
    }.getOrDefault("—")
    private fun networkName(value: String) = when (value) {
        "wifi" -> "Wi-Fi"; "cell" -> "LTE"; else -> value
    }
    private fun health(value: ProbeHealth) = when (value) {
        ProbeHealth.LIVE -> "работает"; ProbeHealth.FAILED -> "ошибка"
        ProbeHealth.UNKNOWN -> "не проверен"; ProbeHealth.NOT_APPLICABLE -> "не настроен"
    }

    private fun render() {
        // Also returns early when reached from a listener that render() itself triggered.
        if (isFinishing || isDestroyed || rendering) return
        rendering = true
        try {
            val source = sources.getOrNull(choose.selectedItemPosition)
            val full = preview ?: source?.let { VlessProbeCoordinator.results(this).optJSONObject(it.id) }
            // Network tabs come from the result document.
            val available = full?.let(VlessProbePresentation::networks).orEmpty()
            // The adapter is replaced only when the network list changes, since replacing it
            // resets the selection and fires the listener.
            if (available != shownNetworks) {
                shownNetworks = available
                // Keeps the previous network if it is still offered, otherwise takes the first;
                // the value is empty when there are none.
                if (selectedNetwork !in available) selectedNetwork = available.firstOrNull().orEmpty()
                networks.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, available.map(::networkName))
                networks.setSelection(available.indexOf(selectedNetwork).coerceAtLeast(0))
            }
            networks.visibility = if (available.isEmpty()) View.GONE else View.VISIBLE
            // Includes the whole result JSON as text, so any change in stored results causes a
            // redraw.
            val nextSignature = listOf(
                full?.toString(), source?.id,
                selectedNetwork, filter.selectedItemPosition, sort.selectedItemPosition, message,
            ).joinToString("|")
            if (nextSignature == signature) return
            signature = nextSignature
            val phase = full?.let { VlessProbePresentation.phase(it, selectedNetwork) }
            // Without results, rows come from the source's configured nodes, so the grid lists
            // paths before any probe has run.
            val rows = if (full != null) VlessProbePresentation.rows(full, selectedNetwork)
            else source?.nodes.orEmpty().map { it.publicRow() }
            val counts = VlessProbePresentation.counts(rows)
            // Counts rows whose outcome is not queued, running or empty; outcomes running, queued
            // and one other give "1/3".
            val finished = rows.count { it.optString("outcome") !in listOf("queued", "running", "") }
            // The lambda runs only when available is non-empty, and available is empty whenever
            // full is null, so full!! cannot fail here.
            val networkStates = available.joinToString(" · ") { network ->
                "${networkName(network)}: ${probeLabel(VlessProbePresentation.phase(full!!, network)?.optString("state").orEmpty())}"
            }
            status.text = listOf(
                message,
                if (full == null) "Проверок пока нет" else networkStates,
                phase?.optString("reason")?.takeIf(String::isNotBlank)?.let(::probeLabel).orEmpty(),
                "VLESS: работают ${counts[0]} · ошибки ${counts[1]} · не проверены ${counts[2]}",
                if (full == null) "" else "${networkName(selectedNetwork)} · завершено $finished/${rows.size} · ${date(full.optString("startedAt"))}",
            ).filter(String::isNotBlank).joinToString("\n")
            table.removeAllViews()
            var visibleRows = VlessProbePresentation.filter(rows, filter.selectedItemPosition)
            // Sort position 1 orders by RTT. Rows with a missing or null echoRttMs sort last
            // through Long.MAX_VALUE, so 40, null, 25 become 25, 40, null. sortedBy is stable, so
            // ties keep the filter order.
            if (sort.selectedItemPosition == 1) visibleRows = visibleRows.sortedBy {
                if (it.has("echoRttMs") && !it.isNull("echoRttMs")) it.optLong("echoRttMs") else Long.MAX_VALUE
            }
            visibleRows.forEach(::addTile)
            // The placeholder text tells "no data for this network" apart from "the filter hides
            // every row".
            if (visibleRows.isEmpty()) table.addView(TextView(this).apply {
                text = if (rows.isEmpty()) "Нет измерений для этой сети" else "Нет путей по выбранному фильтру"
                setPadding(dp(8), dp(12), dp(8), dp(12))
            })
        } finally {
            // Resets the flag on the early signature return and on exceptions as well.
            rendering = false
        }
    }

    private fun addTile(row: JSONObject) {
        val classified = VlessProbePresentation.classify(row)
        // Failed VLESS gets a red tint; working VLESS with failed HA gets amber; working VLESS
        // gets green; anything else gets grey. The tile text states the same result.
        val color = when {
            classified.vless == ProbeHealth.FAILED -> 0xFFFFE8E5.toInt()
            classified.vless == ProbeHealth.LIVE && classified.ha == ProbeHealth.FAILED -> 0xFFFFF0CC.toInt()
            classified.vless == ProbeHealth.LIVE -> 0xFFE3F4E8.toInt()
            else -> 0xFFEDF0F4.toInt()
        }
        val name = row.optString("name").ifBlank { row.optString("endpoint") }
        // Running and queued outcomes replace the health word, so in-progress paths do not read as
        // untested.
        val stage = when (row.optString("outcome")) {
            "running" -> "проверяется"; "queued" -> "ожидание"; else -> health(classified.vless)
        }
        val rtt = if (row.has("echoRttMs") && !row.isNull("echoRttMs")) "RTT ${row.optLong("echoRttMs")} мс" else "RTT —"
        val source = row.optString("sourceName").let { if (it.isBlank()) "" else "$it\n" }
        val fullText = "$source$name\nVLESS: $stage\nHA: ${health(classified.ha)}\n$rtt"
        val view = TextView(this).apply {
            text = fullText; textSize = 13f; setTextColor(0xFF172A36.toInt())
            setPadding(dp(10), dp(10), dp(10), dp(10)); minHeight = dp(112)
            background = GradientDrawable().apply { setColor(color); cornerRadius = dp(10).toFloat() }
            // Newlines become commas so a screen reader speaks the tile as one phrase.
            contentDescription = fullText.replace("\n", ", ")
            isFocusable = true; isClickable = true
            setOnClickListener { details(row) }
        }
        val params = GridLayout.LayoutParams().apply {
            // Zero width with column weight 1 splits each row's width evenly between tiles.
            width = 0; height = ViewGroup.LayoutParams.WRAP_CONTENT
            columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); setMargins(dp(3), dp(3), dp(3), dp(3))
        }
        table.addView(view, params)
    }

    private fun details(row: JSONObject) {
        val classified = VlessProbePresentation.classify(row)
        val view = TextView(this).apply {
            setPadding(dp(18), dp(10), dp(18), dp(16)); setTextIsSelectable(true)
            text = listOf(
                row.optString("sourceName"),
                "Сеть: ${networkName(selectedNetwork)}",
                "Адрес: ${row.optString("endpoint")}",
                "SNI: ${row.optString("serverName").ifBlank { "—" }}",
                "Транспорт: ${row.optString("transport").ifBlank { "TCP" }}",
                if (row.optString("role") == "primary") "Роль: основной" else if (row.optString("role") == "reserve") "Роль: резерв" else "",
                "VLESS: ${health(classified.vless)} · ${probeLabel(row.optString("outcome"))}",
                "HA: ${health(classified.ha)}${if (classified.ha == ProbeHealth.FAILED) " · ${probeLabel(row.optString("relayOutcome"))}" else ""}",
                probeStageSummary(row),
                "Проверка: ${row.optLong("totalMs")} мс · успешных echo ${row.optInt("echoSucceeded")}/3",
                "RTT: ${if (row.has("echoRttMs") && !row.isNull("echoRttMs")) "${row.optLong("echoRttMs")} мс" else "—"}",
                "Время: ${date(row.optString("measuredAt"))}",
            ).filter(String::isNotBlank).joinToString("\n\n")
        }
        AlertDialog.Builder(this).setTitle(row.optString("name")).setView(ScrollView(this).apply { addView(view) })
            .setPositiveButton("Закрыть", null).show()
    }

    override fun onSaveInstanceState(out: Bundle) {
        // In preview mode no source id is saved, so a restore keeps the first spinner item.
        out.putString("source", sources.getOrNull(choose.selectedItemPosition)?.id)
        out.putString("network", selectedNetwork)
        out.putInt("filter", filter.selectedItemPosition)
        out.putInt("sort", sort.selectedItemPosition)
        out.putInt("scroll", scroll.scrollY)
        super.onSaveInstanceState(out)
    }
    /**
     * Preview mode does not poll; it renders once because its data never changes.
     */
    override fun onResume() { super.onResume(); if (preview == null) { VlessProbeCoordinator.foreground = true; handler.post(refresh) } else render() }
    /**
     * During a configuration change the foreground flag stays set, since the recreated activity
     * resumes right away.
     */
    override fun onPause() { handler.removeCallbacks(refresh); if (preview == null && !isChangingConfigurations) VlessProbeCoordinator.foreground = false; super.onPause() }
    /**
     * shutdown lets an already queued action finish; its callback checks isDestroyed before
     * touching views.
     */
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }
}

/**
 * Codes without an entry are shown as the raw code itself.
 */
fun probeLabel(value: String): String = mapOf(
    "skipped" to "Пропущено",
    "permission_denied" to "Проверка запрещена настройками",
    "not_running" to "Проверка не запущена",
    "probe_failed" to "Не удалось запустить проверку",
    "not_attempted" to "Не проверен",
    "success" to "Работает",
    "relay_failed" to "HTTPS работает",
    "relay_auth" to "Общий выход недоступен",
    "not_applicable" to "—",
    "queued" to "Ожидание",
    "running" to "Проверяется",
    "finished" to "Завершено",
    "timeout" to "Тайм-аут",
    "dns" to "Ошибка DNS",
    "transport" to "Ошибка обмена",
    "target_tls" to "Ошибка TLS цели",
    "unexpected_response" to "Неожиданный ответ",
    "budget" to "Лимит LTE",
    "canceled" to "Отменено",
    "interrupted" to "Прервано",
    "network_changed" to "Сеть сменилась",
    "configuration_changed" to "Настройки изменились",
    "busy" to "Проверка ещё выполняется",
    "needs_foreground" to "Откройте приложение",
    "no_network" to "Нет сети",
    "too_many_nodes" to "Больше 256 узлов — выберите отдельную подписку",
)[value] ?: value

fun probeStageSummary(row: JSONObject): String {
    // optString yields "" for a missing key, so absent stages show as a dash.
    fun status(key: String): String = when (val raw = row.optString(key)) {
        "confirmed" -> "подтверждено HTTPS"
        "unconfirmed" -> "не подтверждено"
        "pending" -> "ожидание"
        "not_attempted" -> "не проверялось"
        "unknown" -> "нет данных"
        "" -> "—"
        else -> probeLabel(raw)
    }
    // Unknown or missing phases add nothing to the line.
    fun phase(key: String): String = when (row.optString(key)) {
        "http_response" -> " · ожидание HTTP"
        "proxy_or_target_tls" -> " · прокси / TLS цели"
        "http_body" -> " · HTTP-ответ"
        else -> ""
    }
    // A row without dnsOutcome carries no stage data, so the per-stage lines are replaced by a
    // prompt to re-run.
    if (!row.has("dnsOutcome")) return "Этапы: нет данных — повторите проверку"
    return "DNS: ${status("dnsOutcome")} · TCP: ${status("tcpOutcome")}\n" +
        "TLS/REALITY прокси: ${status("proxyOutcome")}\n" +
        "HTTPS цели: ${status("httpsOutcome")}${phase("httpsStage")}\n" +
        "IP выхода прокси (ipify): ${row.optString("exitIp").ifBlank { "—" }} · ${status("exitIpOutcome")}" + phase("exitIpStage")
}
