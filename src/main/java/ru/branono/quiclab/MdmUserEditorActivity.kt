/*
 * Hosts a locally served HTML editor in a WebView and bridges its JavaScript calls to an
 * MdmUserEditorSession. The page calls MdmNative.request with a numeric id. A busy flag admits one
 * request at a time. Imports go through MdmUserImportFlow, which depends on onActivityResult;
 * every other operation runs on a single worker thread. Results return on the UI thread through
 * window.mdmEditorResult. The closed flag, set first in onDestroy, stops new work and responses,
 * and transferLock lets onDestroy close a transport that is still posting.
 */
package ru.branono.quiclab

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class MdmUserEditorActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var session: MdmUserEditorSession
    /**
     * Assigned only on the UI thread, and cleared by its own completion callback or by onDestroy.
     */
    private var importFlow: MdmUserImportFlow? = null
    private val worker = Executors.newSingleThreadExecutor()
    private val closed = AtomicBoolean(false)
    /**
     * Claimed by compareAndSet when a request is admitted, and released when session.request
     * finishes, when the import callback fires, or when the executor rejects the task.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Holds the transport of the post in progress so onDestroy can close it from the UI thread;
     * guarded by transferLock.
     */
    private var transfer: MdmTransport? = null
    private val transferLock = Any()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val appContext = applicationContext
        val store = MdmStore(appContext)
        session = MdmUserEditorSession(
            store::read,
            store::secret,
            { binding, operation, payload, secret ->
                val transport = MdmTransport(appContext, { secret })
                try {
                    synchronized(transferLock) {
                        // Throws once the activity is closed, so no transport is registered after
                        // onDestroy has run its close pass; the finally still closes it.
                        check(!closed.get())
                        transfer = transport
                    }
                    transport.post(binding, operation, payload.toString())
                } finally {
                    transport.close()
                    synchronized(transferLock) {
                        // The identity check keeps this call from clearing a registration it does
                        // not own.
                        if (transfer === transport) transfer = null
                    }
                }
            },
        ) { MdmBackground.configurationSubmitted(appContext) }
        val ui = ClientUi(this)
        val body = ui.column()
        body.addView(ui.button("Назад") { leave() })
        web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // With network loads blocked, content reaches the page only through
            // shouldInterceptRequest.
            blockNetworkLoads = true
            domStorageEnabled = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        web.webViewClient = object : WebViewClient() {
            // Returning true cancels every navigation, so the page stays on its initial URL.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) = true
            // Only GET requests for known editor assets are served; everything else is refused.
            override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse {
                val path = if (r.method == "GET") MdmUserEditorAssets.path(r.url.toString()) else null
                if (path == null) return WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), "".toByteArray().inputStream())
                // Any allowed path that does not end in ".js" is served as HTML.
                val type = if (path.endsWith(".js")) "text/javascript" else "text/html"
                return WebResourceResponse(type, "UTF-8", assets.open(path))
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // Returning true means the dialog owns the JsResult; cancelling the dialog also
            // cancels it, so the script's confirm() always gets an answer.
            override fun onJsConfirm(v: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@MdmUserEditorActivity)
                    .setMessage(message)
                    .setPositiveButton("Да") { _, _ -> result.confirm() }
                    .setNegativeButton("Отмена") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }
        }
        web.addJavascriptInterface(object {
            @JavascriptInterface
            fun request(id: String, operation: String, body: String) {
                // Ids that are not one to nine digits are dropped silently: no response is sent
                // and busy is left untouched.
                if (closed.get() || !Regex("[0-9]{1,9}").matches(id)) return
                // A second request while one is running gets an immediate error under its own id,
                // and the first request carries on.
                if (!busy.compareAndSet(false, true)) {
                    respond(id, JSONObject().put("ok", false).put("error", "Дождитесь завершения текущего запроса."))
                    return
                }
                if (operation == "import") {
                    runOnUiThread {
                        // The activity may have been destroyed between the bridge call and this
                        // runnable, so busy is released without a response.
                        if (closed.get()) { busy.set(false); return@runOnUiThread }
                        importFlow = MdmUserImportFlow(this@MdmUserEditorActivity, worker, session::checkCurrent) { value, error ->
                            importFlow = null
                            busy.set(false)
                            respond(id, if (value != null) JSONObject().put("ok", true).put("value", value) else JSONObject().put("ok", false).put("error", error))
                        }
                        importFlow?.start(body)
                    }
                    return
                }
                try {
                    worker.execute {
                        // The finally releases busy before respond is queued, so the page may have
                        // a new request admitted before it sees this result.
                        val response = try {
                            JSONObject().put("ok", true).put("value", session.request(operation, body))
                        } catch (e: Exception) {
                            JSONObject().put("ok", false).put("error", MdmUserEditorAssets.error(e))
                        } finally {
                            busy.set(false)
                        }
                        respond(id, response)
                    }
                } catch (e: RejectedExecutionException) {
                    busy.set(false)
                }
            }
        }, "MdmNative")
        body.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        ui.install(body)
        web.loadUrl(MdmUserEditorAssets.URL)
    }

    private fun respond(id: String, response: JSONObject) {
        runOnUiThread {
            // The id and the response are both quoted as JS string literals, so the page gets JSON
            // text to parse, e.g. window.mdmEditorResult("7","{\"ok\":true,...}").
            if (!closed.get()) web.evaluateJavascript("window.mdmEditorResult(${JSONObject.quote(id)},${JSONObject.quote(response.toString())})", null)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // Only the import request code is forwarded, and it is ignored when no flow is active.
        if (request == MdmUserImportFlow.REQUEST) importFlow?.result(result, data)
    }

    private fun leave() {
        // Closing here does not cancel the request already sent.
        if (busy.get()) {
            AlertDialog.Builder(this)
                .setMessage("Запрос ещё выполняется. При закрытии сервер мог уже сохранить изменения.")
                .setPositiveButton("Закрыть") { _, _ -> finish() }
                .setNegativeButton("Подождать", null)
                .show()
            return
        }
        // evaluateJavascript yields the JSON form of the value, so true arrives as the string
        // "true". A page without mdmEditorDirty yields false and closes at once.
        web.evaluateJavascript("Boolean(window.mdmEditorDirty && window.mdmEditorDirty())") { dirty ->
            if (isFinishing) return@evaluateJavascript
            if (dirty == "true") AlertDialog.Builder(this)
                .setTitle("Отбросить черновик?")
                .setMessage("Несохранённые изменения будут потеряны.")
                .setPositiveButton("Отбросить") { _, _ -> finish() }
                .setNegativeButton("Продолжить", null)
                .show() else finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() = leave()

    override fun onDestroy() {
        // Set first so that respond, the bridge and the transport check stop before resources are
        // torn down.
        closed.set(true)
        if (::session.isInitialized) session.close()
        importFlow?.close()
        importFlow = null
        synchronized(transferLock) { transfer?.close() }
        // shutdownNow interrupts the worker and makes later execute calls throw
        // RejectedExecutionException, which the bridge handles.
        worker.shutdownNow()
        if (::web.isInitialized) {
            // The interface is removed before destroy so the page can no longer reach the bridge.
            web.removeJavascriptInterface("MdmNative")
            web.stopLoading()
            web.destroy()
        }
        super.onDestroy()
    }
}
