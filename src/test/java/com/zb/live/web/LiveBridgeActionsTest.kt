/*
 * Tests the H5 page's bridge actions against an open container. Each test first runs `open`, which
 * initializes for u1, opens the container and waits for the auth_session line. `send` posts an
 * action under a fresh callback id (c1, c2, …), and `reply` waits for the line carrying that id
 * and parses the JSON after "page: response ", so a test can post, act in between (answer a pick,
 * idle animations), then read the answer. `bridge` joins both for actions answered directly.
 * Answers hold code, message and data, and codeAndMessage folds the first two into one string for
 * compact checks.
 */
package com.zb.live.web

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.zb.live.rtc.R
import console.AppHost
import console.ConsoleWebView
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import sdk.runtime.SdkRuntime

/** The H5 page's bridge actions, each posted to the open container's LiveBridge and answered on onNativeResponse. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class LiveBridgeActionsTest {
    private val lines = mutableListOf<String>()
    private lateinit var host: AppHost
    /**
     * JUnit builds a new instance per test, so ids restart at c1 in each test.
     */
    private var ids = 0

    @Before
    fun start() {
        host = AppHost { lines += it }
    }

    @After
    fun stop() = host.close()

    private fun open() {
        // A one-element array, so the anonymous Result can set it.
        val done = arrayOf(false)
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { done[0] = true }
            override fun error(code: String, message: String?, details: Any?) = Unit
            override fun notImplemented() = Unit
        }
        host.call("com.tbclient/live_sdk", "initialize", mapOf("hostUid" to "u1"), result)
        host.idleUntil { done[0] }
        // The same Result is reused; `done` is already true from initialize, so open is awaited
        // through its auth_session line instead.
        host.call("com.tbclient/live_sdk", "open", null, result)
        host.idleUntil { lines.any { "auth_session" in it } }
    }

    private fun send(action: String, params: JSONObject = JSONObject()): String {
        val id = "c${++ids}"
        host.bridge(action, params, id)
        return id
    }

    private fun reply(id: String): JSONObject {
        val tag = "\"callbackId\":\"$id\""
        host.idleUntil { lines.any { tag in it } }
        // The first line carrying the id is parsed.
        return JSONObject(lines.first { tag in it }.substringAfter("page: response "))
    }

    private fun bridge(action: String, params: JSONObject = JSONObject()) = reply(send(action, params))

    private fun JSONObject.codeAndMessage() = "${getInt("code")} ${getString("message")}"

    @Test
    fun sessionHttpRequestAndUnknownActions() {
        open()
        val session = bridge("auth_getSession").getJSONObject("data")
        // The session mirrors the runtime's token, the backend's base URL and the runtime's device
        // id.
        assertEquals(SdkRuntime.tokenStore.accessToken(), session.getString("accessToken"))
        assertEquals(host.backend.baseUrl(), session.getString("apiBaseUrl"))
        assertEquals(SdkRuntime.metrics.deviceId(), session.getString("deviceId"))
        // The page's request goes out signed in, with its query; a backend error still answers 0 with the status.
        val feed = bridge("http_request", JSONObject().put("path", "/room/api/v1/recommend").put("query", JSONObject().put("page_size", 2)))
        assertEquals(200, feed.getJSONObject("data").getInt("httpStatus"))
        assertEquals(2, feed.getJSONObject("data").getJSONObject("body").getJSONObject("data").getJSONArray("list").length())
        // The method is given lowercase.
        val enter = bridge("http_request", JSONObject().put("method", "post").put("path", "/user/api/v1/live-module/enter"))
        assertTrue(enter.getJSONObject("data").getJSONObject("body").getJSONObject("data").getInt("entered") > 0)
        // A missing path still answers code 0; the backend's 404 shows only in httpStatus.
        assertEquals(404, bridge("http_request", JSONObject().put("path", "/nowhere")).getJSONObject("data").getInt("httpStatus"))
        // A whole number past the long range reaches the page whole, as a string.
        host.backend.setWallet("u1", 1e20, null)
        val wallet = bridge("http_request", JSONObject().put("path", "/wallet/api/v1/wallet/balance"))
        assertEquals("100000000000000000000", wallet.getJSONObject("data").getJSONObject("body").getJSONObject("data").getString("diamond"))
        // Without a path the action answers 400 itself.
        assertEquals("400 path required", bridge("http_request").codeAndMessage())
        assertEquals("404 unknown action: live_dance", bridge("live_dance").codeAndMessage())
    }

    @Test
    fun aFailedSignInAnswers500() {
        // Tokens that always need renewing: each session check signs in again, and the backend is gone.
        host.backend.setTokenTtl(30)
        open()
        host.backend.stop()
        assertEquals(500, bridge("auth_getSession").getInt("code"))
        assertEquals(500, bridge("http_request").getInt("code"))
    }

    @Test
    fun aPickedImageUploadsThroughMediaProcessorAndTheBackendServesIt() {
        open()
        val image = File(RuntimeEnvironment.getApplication().filesDir, "photo.png")
        // The picked image is 1000x600; the served copy at the end is 640x384, the same 5:3 shape
        // scaled to 640 wide (600 × 640 / 1000 = 384).
        image.outputStream().use { Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pickId = send("user_pickImage")
        host.pick(Uri.fromFile(image))
        val picked = reply(pickId).getJSONObject("data")
        // The pick's preview is a JPEG data URL.
        assertTrue(picked.getString("preview").startsWith("data:image/jpeg;base64,"))
        val path = picked.getString("path")

        fun upload(params: JSONObject) = bridge("media_upload", params).codeAndMessage()
        assertEquals("400 path required", upload(JSONObject().put("purpose", "avatar")))
        assertEquals("400 unsupported upload purpose", upload(JSONObject().put("path", path).put("purpose", "wallpaper")))
        // localPath is read as the path too; a file that does not exist answers 400.
        assertEquals("400 file not found", upload(JSONObject().put("localPath", "$path.gone")))
        // Only what the user picked may leave the device.
        assertEquals("403 file not allowed", upload(JSONObject().put("path", image.path)))

        // The purpose " Avatar" is trimmed and lowercased before the check.
        val uploaded = bridge("media_upload", JSONObject().put("path", path).put("purpose", " Avatar"))
        assertEquals("0 success", uploaded.codeAndMessage())
        assertEquals("avatar", uploaded.getJSONObject("data").getString("purpose"))
        val served = URL(uploaded.getJSONObject("data").getString("url")).readBytes()
        val bitmap = BitmapFactory.decodeByteArray(served, 0, served.size)
        assertEquals(listOf(640, 384), listOf(bitmap.width, bitmap.height))
        // No upload_ working file is left in the cache directory.
        assertFalse(SdkRuntime.appContext.cacheDir.list()!!.any { it.startsWith("upload_") })

        // A cancelled pick answers empty; content that cannot be read answers 500.
        val cancelId = send("user_pickImage")
        host.pick(null)
        // A cancelled pick still succeeds, with an empty path.
        assertEquals("", reply(cancelId).getJSONObject("data").getString("path"))
        val unreadableId = send("user_pickImage")
        host.pick(Uri.parse("content://photos/missing"))
        assertEquals("500 copy failed", reply(unreadableId).codeAndMessage())
    }

    @Test
    fun payAndOpenUrlStartAViewerOrReportNoneCanOpenIt() {
        open()
        val browser = ComponentName("browser.app", "browser.app.Browser")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(browser)
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // Only the registered browser handles https views; with activity checking on, a start no
        // Activity can handle fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)

        // The pay_url key is accepted and its spaces trimmed.
        val pay = bridge("pay_openH5", JSONObject().put("pay_url", " https://pay.example/o/1 "))
        assertEquals("https://pay.example/o/1", pay.getJSONObject("data").getString("url"))
        assertEquals("0 success", bridge("live_openUrl", JSONObject().put("url", "https://example.com/a")).codeAndMessage())
        // Takes started intents until none are left and keeps the VIEW ones.
        val viewed = generateSequence { shadowOf(host.top()).nextStartedActivityForResult?.intent }
            .filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }.toSet()
        assertEquals(setOf("https://pay.example/o/1", "https://example.com/a"), viewed)

        // The nobody scheme has no handler: live_openUrl answers -1 open_url_failed, while
        // pay_openH5 answers 500; pay_openH5 also reads the url key, since only the empty call
        // gets 400.
        assertEquals("-1 open_url_failed", bridge("live_openUrl", JSONObject().put("url", "nobody://x")).codeAndMessage())
        assertEquals(500, bridge("pay_openH5", JSONObject().put("url", "nobody://x")).getInt("code"))
        assertEquals("400 url required", bridge("pay_openH5").codeAndMessage())
    }

    @Test
    fun copyTextKeepsItsLimits() {
        open()
        // 4096 characters is accepted whole; the 70-character label is cut to 64.
        assertEquals("0 success", bridge("system_copyText", JSONObject().put("text", "x".repeat(4096)).put("label", "L".repeat(70))).codeAndMessage())
        val clip = (SdkRuntime.appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(4096, clip.getItemAt(0).text.length)
        assertEquals("L".repeat(64), clip.description.label)
        // One character over 4096 is refused, and blank text counts as none.
        assertEquals("400 text too long", bridge("system_copyText", JSONObject().put("text", "x".repeat(4097))).codeAndMessage())
        assertEquals("400 text required", bridge("system_copyText", JSONObject().put("text", " ")).codeAndMessage())
    }

    @Test
    fun giftsPreloadAndPlayInTheGiftContainerUntilStopped() {
        // Animation frames follow the looper clock, so a play lasts while the host idles.
        ShadowChoreographer.setPaused(true)
        open()
        val gifts = host.container().requireView().findViewById<ViewGroup>(R.id.liveGiftContainer)!!
        val rose = host.backend.baseUrl() + "/files/gifts/rose.png"
        val cached = File(SdkRuntime.appContext.cacheDir, "gifts")
        // The blank URL is skipped, so only one is counted.
        assertEquals(1, bridge("gift_preload", JSONObject().put("urls", JSONArray(listOf(rose, " "))).put("priority", "visible")).getJSONObject("data").getInt("count"))
        host.idleUntil { cached.list()?.size == 1 }
        assertEquals(1, cached.list()!!.size)

        val twice = send("gift_play", JSONObject().put("url", rose).put("count", 2).put("full_screen", false))
        host.idleUntil { gifts.childCount == 1 }
        // With full_screen false the gift view is sized to its content.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, (gifts.getChildAt(0) as ImageView).layoutParams.width)
        // Answered once both plays end, and the container is emptied.
        assertEquals("{\"played\":true,\"count\":2}", reply(twice).getJSONObject("data").toString())
        assertEquals(0, gifts.childCount)
        // A gift the backend cannot serve answers played false.
        val missing = bridge("gift_play", JSONObject().put("url", host.backend.baseUrl() + "/files/gifts/none.gif"))
        assertFalse(missing.getJSONObject("data").getBoolean("played"))

        val long = send("gift_play", JSONObject().put("url", rose).put("count", 5))
        host.idleUntil { gifts.childCount == 1 }
        assertEquals("0 success", bridge("gift_stop").codeAndMessage())
        // A play cut short by gift_stop answers played false, and its view is removed.
        assertFalse(reply(long).getJSONObject("data").getBoolean("played"))
        assertEquals(0, gifts.childCount)
    }

    @Test
    fun metricsPanelAndScreenCaptureAndAMessageWithoutCallbackId() {
        open()
        assertEquals("0 success", bridge("metrics_track", JSONObject().put("name", "gift_tap").put("props", JSONObject().put("giftId", 7))).codeAndMessage())
        // The props object arrives as a map.
        assertEquals(mapOf("giftId" to 7), SdkRuntime.metrics.events.last()["props"])
        assertEquals("0 success", bridge("metrics_flush").codeAndMessage())
        // Without a callbackId the action runs and nothing is answered.
        val responses = lines.count { it.startsWith("page: response ") }
        // Posted straight to the bridge with no callbackId; the action runs, but the count of
        // responses stays the same.
        host.container().bridge.postMessage(JSONObject().put("action", "metrics_track").put("params", JSONObject().put("name", "silent")).toString())
        host.idle(100)
        assertEquals("silent", SdkRuntime.metrics.events.last()["name"])
        assertEquals(responses, lines.count { it.startsWith("page: response ") })

        val gesture = host.container().requireView().findViewById<LiveGestureFrameLayout>(R.id.liveGestureLayout)!!
        // The blocking key alone opens the panel.
        assertTrue(bridge("live_setPanelOpen", JSONObject().put("blocking", true)).getJSONObject("data").getBoolean("open"))
        assertTrue(gesture.panelBlocksPager)
        assertFalse(bridge("live_setPanelOpen", JSONObject().put("open", false)).getJSONObject("data").getBoolean("open"))
        assertFalse(gesture.panelBlocksPager || host.container().webView.panelBlocksPassThrough)

        val window = host.top().window
        // The room page with its room hidden sets the secure flag; the home page with its room
        // visible clears it again, and the page name is trimmed.
        bridge("live_setScreenCapturePage", JSONObject().put("page", "room").put("roomVisible", false))
        val capture = bridge("live_setScreenCapturePage", JSONObject().put("page", " home ").put("roomVisible", true))
        assertEquals("{\"page\":\"home\",\"roomVisible\":true}", capture.getJSONObject("data").toString())
        // A short idle before the window's flags are read.
        host.idle(50)
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }
}
