package ru.branono.quiclab

import org.json.JSONObject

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
