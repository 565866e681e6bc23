/*
 * Connects a WebView page to native code. The page calls postMessage with a JSON string holding an
 * action, params and an optional callback id, which go to a dispatcher built on SdkRuntime.
 * Replies go back through respond, native code pushes events with emitEvent, and both build a
 * payload and post script evaluation to the main thread.
 */
package com.zb.live.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import api.client.JsonUtils.INSTANCE as JsonUtils
import sdk.runtime.BridgeDispatcher
import sdk.runtime.SdkRuntime
import logging.LiveLogger
import org.json.JSONObject

class LiveBridge(
    private val webView: WebView
) {
    companion object {
        const val JS_INTERFACE_NAME = "NativeBridge"
        private const val TAG = "LiveBridge"
    }

    private val dispatcher = BridgeDispatcher(SdkRuntime)
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(raw: String) {
        try {
            // Malformed JSON throws here and is caught below, so the message is logged and dropped
            // with no reply.
            val json = JSONObject(raw)
            val action = json.optString("action")
            // A missing or non-object params field becomes an empty object, so dispatch never
            // receives null.
            val params = json.optJSONObject("params") ?: JSONObject()
            val callbackId = json.optString("callbackId", "")
            dispatcher.dispatch(action, params) { code, message, data ->
                // Only reply when the page supplied a callback id
                if (callbackId.isBlank()) return@dispatch
                respond(callbackId, code, message, data)
            }
        } catch (throwable: Throwable) {
            LiveLogger.error(TAG, "bridge message failed", throwable)
        }
    }

    fun respond(callbackId: String, code: Int, message: String, data: JSONObject?) {
        val payload = JSONObject()
            .put("callbackId", callbackId)
            .put("code", code)
            .put("message", message)
            .put("data", data ?: JSONObject())
        // The && chain makes the script do nothing when the page has not installed this handler.
        evaluate("window.LiveBridge && window.LiveBridge.onNativeResponse && window.LiveBridge.onNativeResponse(${JsonUtils.copyOrEmpty(payload)});")
    }

    fun emitEvent(event: String, data: Map<String, Any?> = emptyMap()) {
        val payload = JSONObject()
            .put("event", event)
            .put("data", JSONObject(data))
        evaluate("window.LiveBridge && window.LiveBridge.onNativeEvent && window.LiveBridge.onNativeEvent(${JsonUtils.copyOrEmpty(payload)});")
    }

    private fun evaluate(script: String) {
        // JavascriptInterface calls arrive off the main thread, but WebView must be driven from
        // the main looper.
        mainHandler.post {
            webView.evaluateJavascript(script, null)
        }
    }
}
