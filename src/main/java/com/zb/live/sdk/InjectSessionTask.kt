/*
 * Pushes a session JSON object into the web view and stores it on a window global. If the page's
 * LiveBridge exposes onNativeEvent, it also raises an auth_session event carrying the same data.
 */
package com.zb.live.sdk

import api.client.JsonUtils.INSTANCE as JsonUtils
import org.json.JSONObject

internal class InjectSessionTask(
    private val session: JSONObject,
    private val fragment: LiveContainerFragment,
) {

    fun run() {
        val sessionJson = JsonUtils.copyOrEmpty(session)
        fragment.webView.evaluateJavascript(
            "window.__LIVE_SESSION__=$sessionJson;window.LiveBridge && window.LiveBridge.onNativeEvent && window.LiveBridge.onNativeEvent({event:'auth_session',data:$sessionJson});",
            null
        )
    }
}
