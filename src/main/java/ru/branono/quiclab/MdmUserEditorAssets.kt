/*
 * Maps the managed editor's single HTTPS origin onto bundled asset paths and turns MDM request
 * failures into user-facing Russian messages. path() accepts only two exact raw paths on that
 * host; error() matches status text in the exception message.
 */
package ru.branono.quiclab

import java.net.URI

/** Allowlist for the managed editor; it has no arbitrary-path resolver. */
object MdmUserEditorAssets {
    const val URL = "https://mdm-editor.invalid/index.html"

    /**
     * Any URI that fails to parse makes runCatching return null, so callers get null for malformed
     * input as well as for rejected input.
     */
    fun path(value: String): String? = runCatching {
        val uri = URI(value)
        if (uri.scheme != "https" || uri.host != "mdm-editor.invalid" || uri.port != -1 ||
            uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null
        ) return null
        // The raw path is matched exactly, so "/index.html" maps to "mdm/mdm_phone.html", while
        // "/mdm_editor.js/" or an encoded variant yields null.
        when (uri.rawPath) {
            "/index.html" -> "mdm/mdm_phone.html"
            "/mdm_editor.js" -> "mdm/mdm_editor.js"
            else -> null
        }
    }.getOrNull()

    /**
     * A null or empty message, or one with no known status, falls through to the generic message
     * saying the server may have saved the changes.
     */
    fun error(error: Throwable): String {
        val text = error.message.orEmpty()
        return when {
            "MDM HTTP status 409" in text ->
                "Настройки или права изменились. Перечитайте состояние; черновик не отправлен повторно."
            "MDM HTTP status 401" in text || "MDM HTTP status 403" in text ->
                "Сервер не разрешил редактирование. Проверьте право у администратора."
            "MDM HTTP status 404" in text ->
                "Сервер не поддерживает редактирование с телефона. Обновите MDM-сервер."
            "MDM HTTP status 400" in text ->
                "Сервер отклонил настройки. Проверьте адреса, маршруты и данные доступа."
            else -> "Не удалось подтвердить операцию. Проверьте связь и состояние MDM. Черновик остаётся в редакторе; сервер мог сохранить изменения."
        }
    }
}
