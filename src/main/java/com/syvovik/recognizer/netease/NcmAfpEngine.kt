/*
 * Runs a JavaScript fingerprint function inside a hidden WebView and exposes it as a blocking
 * call. The constructor loads a page that pulls in the two given asset scripts, and it opens a
 * ready latch once the page finishes. generateFingerprint waits on that latch, installs a fresh
 * Pending in the shared Bridge, and posts the script evaluation to the main thread. It then blocks
 * until the page calls back through AfpBridge. The Bridge holds a single pending slot, so an
 * overlapping second call takes over that slot; the first call then receives no callback and times
 * out. Waiting on the main thread would stall the posted script.
 */
package com.syvovik.recognizer.netease

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class NcmAfpEngine(
    context: Context,
    afpWasmAsset: String,
    afpJsAsset: String,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bridge = Bridge()
    private val readyLatch = CountDownLatch(1)
    private val webView: WebView =
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            addJavascriptInterface(bridge, "AfpBridge")
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // onPageFinished may fire more than once, and counting down a latch that is
                    // already open does nothing.
                    readyLatch.countDown()
                }
            }
            val html =
                """
                <!doctype html>
                <html>
                  <head>
                    <meta charset="utf-8" />
                    <script src="file:///android_asset/$afpWasmAsset"></script>
                    <script src="file:///android_asset/$afpJsAsset"></script>
                  </head>
                  <body></body>
                </html>
                """.trimIndent()
            // If the loaded scripts do not define GenerateFP, the injected call throws inside its
            // try block and reports the failure through onError.
            loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
        }

    fun generateFingerprint(floatBytesBase64: String): String {
        // The wait is at most 5 seconds on the first call. On later calls it returns at once,
        // because the latch stays open.
        val ok = readyLatch.await(5, TimeUnit.SECONDS)
        if (!ok) throw IllegalStateException("AFP engine not ready")

        val pending = Bridge.Pending()
        bridge.pending = pending

        mainHandler.post {
            try {
                // quote turns the Base64 text into an escaped JS string literal, so the script
                // reads back the same characters.
                val dataLiteral = JSONObject.quote(floatBytesBase64)
                val js =
                    """
                    (function(){
                      try{
                        const b64 = $dataLiteral;
                        const bytes = Uint8Array.from(atob(b64), c => c.charCodeAt(0));
                        const floats = new Float32Array(bytes.buffer);
                        GenerateFP(floats).then(function(fp){
                          AfpBridge.onSuccess(String(fp));
                        }).catch(function(e){
                          AfpBridge.onError(String(e));
                        });
                      }catch(e){
                        AfpBridge.onError(String(e));
                      }
                    })();
                    """.trimIndent()
                webView.evaluateJavascript(js, null)
            } catch (e: Exception) {
                // Failing the pending request here releases the waiting caller at once, instead of
                // after the 18-second timeout.
                pending.fail(e.message ?: e.toString())
            }
        }

        // GenerateFP completes asynchronously, so the caller waits up to 18 seconds for a
        // callback. Clearing the pending slot afterwards, while it still holds this request, turns
        // any late callback into a no-op and leaves a newer request's slot alone.
        if (!pending.latch.await(18, TimeUnit.SECONDS)) {
            if (bridge.pending === pending) bridge.pending = null
            throw IllegalStateException("AFP fingerprint timeout")
        }
        if (bridge.pending === pending) bridge.pending = null
        // The error is checked before the result, so a request that received both reports the
        // error.
        pending.error?.let { throw IllegalStateException(it) }
        return pending.result ?: throw IllegalStateException("Empty fingerprint")
    }

    private class Bridge {
        /**
         * Volatile, so the JavaScript interface thread sees the slot that the caller thread
         * installed or cleared.
         */
        @Volatile var pending: Pending? = null

        @JavascriptInterface
        fun onSuccess(fp: String) {
            pending?.ok(fp)
        }

        @JavascriptInterface
        fun onError(message: String) {
            pending?.fail(message)
        }

        class Pending {
            val latch = CountDownLatch(1)
            @Volatile var result: String? = null
            @Volatile var error: String? = null

            fun ok(fp: String) {
                result = fp
                latch.countDown()
            }

            fun fail(message: String) {
                error = message
                latch.countDown()
            }
        }
    }
}
