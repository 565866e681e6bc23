/*
 * Drives the live SDK's method-channel handlers and page bridge through an AppHost that reports
 * every host, page and bridge line into `lines`, so most checks match on text such as
 * "auth_session", "page: load " or "host: start ". A test calls a channel method through `call`,
 * which hands the host a Reply and idles the looper until one of its three Result callbacks has
 * fired, then reads value, error or notImplemented. Page actions go through `bridge`, which posts
 * and idles a fixed 50 ms instead of waiting for an answer, so its effect is checked on views,
 * windows or the runtime. A fresh AppHost is built before each test and closed after it.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.zb.live.rtc.R
import com.zb.live.web.LiveGestureFrameLayout
import console.AppHost
import console.ConsoleWebView
import io.flutter.embedding.android.FlutterSurfaceView
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import sdk.runtime.SdkRuntime

/** Each job from the channel call as the Dart side makes it, through MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class LiveSdkChannelTest {
    /**
     * Every line the host reports, in order; some tests clear it partway so later searches see
     * only what follows.
     */
    private val lines = mutableListOf<String>()
    private lateinit var host: AppHost

    /**
     * Records which outcome arrived. `done` is set by all three callbacks, so `call` can wait on
     * it alone whatever the handler answers.
     */
    private class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result; done = true }
        /**
         * The error is kept as "code: message" with details dropped, which is why tests compare
         * against whole strings such as "live_sdk_error: hostUid is empty"; a null message would
         * read "null".
         */
        override fun error(code: String, message: String?, details: Any?) { error = "$code: $message"; done = true }
        /**
         * A not-implemented answer leaves value and error null, so tests check this flag instead.
         */
        override fun notImplemented() { notImplemented = true; done = true }
    }

    // A SurfaceView whose surface is valid (Robolectric's own holder has none).
    private class VideoSurface(context: Context) : SurfaceView(context) {
        /**
         * Built once per view, so every getSurface call on the same view returns the same Surface,
         * backed by its own SurfaceTexture.
         */
        private val validHolder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            private val surface = Surface(SurfaceTexture(false))
            override fun getSurface() = surface
        }
        /**
         * Code that reaches the surface through getHolder sees this valid surface instead of the
         * default holder's.
         */
        override fun getHolder(): SurfaceHolder = validHolder
    }

    @Before
    fun start() {
        host = AppHost { lines += it }
    }

    // LiveSDK and SdkRuntime are process singletons: the host closes every screen and resets them.
    @After
    fun stop() = host.close()

    /**
     * The channel defaults to the SDK's own; the codec and capture tests pass
     * "flutter.native/oio".
     */
    private fun call(method: String, args: Map<String, Any?>? = null, channel: String = "com.tbclient/live_sdk"): Reply {
        val reply = Reply()
        host.call(channel, method, args, reply)
        // Waits for any outcome, so an answer the handler posts later on the looper is still
        // caught.
        host.idleUntil { reply.done }
        return reply
    }

    /**
     * The action name doubles as the callback id. No response is awaited, only a 50 ms idle.
     */
    private fun bridge(action: String, params: JSONObject = JSONObject()) {
        host.bridge(action, params, action)
        host.idle(50)
    }

    /**
     * Returns the first auth_session line seen, so a test that opens twice must clear `lines`
     * before the second open to read the new session.
     */
    private fun session(): String {
        host.idleUntil { lines.any { "auth_session" in it } }
        return lines.first { "auth_session" in it }
    }

    @Test
    fun initializeRefusesAnEmptyHostUidAndReusesTheRuntimeForTheSameConfig() {
        // Before initialize this answers false rather than an error.
        assertEquals(false, call("isInitialized").value)
        // A hostUid of a single space is refused, so the handler trims before its empty check; the
        // refusal leaves the SDK uninitialized, as the next line checks.
        assertEquals("live_sdk_error: hostUid is empty", call("initialize", mapOf("hostUid" to " ")).error)
        assertEquals(false, call("isInitialized").value)
        assertEquals(mapOf("success" to true, "error" to null), call("initialize", mapOf("hostUid" to "u1")).value)
        assertEquals(true, call("isInitialized").value)
        assertEquals(true, call("isAuthReady").value)
        // Kept to compare by identity after each later initialize.
        val auth = SdkRuntime.auth
        // The same config keeps the runtime and only swaps the theme; another user gets a new one.
        assertEquals(mapOf("success" to true, "error" to null), call("initialize", mapOf("hostUid" to "u1", "theme" to "light")).value)
        assertSame(auth, SdkRuntime.auth)
        assertEquals(LiveTheme.LIGHT, SdkRuntime.liveTheme)
        // Changing only hostUid (u1 to u2) is enough to build a new auth object.
        call("initialize", mapOf("hostUid" to "u2"))
        assertNotSame(auth, SdkRuntime.auth)
    }

    @Test
    fun openAndOpenRechargeStartTheContainerOnTheirPageWithTheTheme() {
        call("initialize", mapOf("hostUid" to "u1"))
        assertEquals(true, call("open", mapOf("theme" to "light")).value)
        assertTrue(host.top() is LiveContainerActivity)
        // The session carries the hostUid from initialize, the theme from open's own argument and
        // the HEADER_ENTRIES entry style that open uses.
        assertTrue(session().let { "\"hostUid\":\"u1\"" in it && "\"theme\":\"light\"" in it && "\"entryStyle\":\"HEADER_ENTRIES\"" in it })
        assertTrue(lines.any { it.startsWith("page: load ") && it.endsWith("index.html?page=home") })
        // The feed's first page reaches the page.
        host.idleUntil { lines.any { "live_feed_rooms_loaded" in it } }
        assertTrue(lines.any { "live_feed_rooms_loaded" in it && "\"room_id\":\"5\"" in it })
        // A second open while the container shows is ignored; close finishes it.
        assertEquals(true, call("open").value)
        // Still one "host: start " line, so the second open started no second container.
        assertEquals(1, lines.count { it.startsWith("host: start ") })
        assertEquals(true, call("close").value)
        assertSame(host.main.get(), host.top())

        // Cleared so `session()` and the load check below see only the recharge open.
        lines.clear()
        assertEquals(true, call("openRecharge", mapOf("theme" to "dark")).value)
        assertTrue("\"theme\":\"dark\"" in session())
        assertTrue(lines.any { it.startsWith("page: load ") && it.endsWith("index.html?page=recharge") })
    }

    @Test
    fun getWalletBalanceAnswersTheBackendsBalanceOrTheFailuresCode() {
        assertEquals("live_sdk_error: Call LiveSDK.initialize() before getWalletBalance()", call("getWalletBalance").error)
        call("initialize", mapOf("hostUid" to "u1"))
        // An unset wallet reads as zeros, and both amounts come back as Long.
        assertEquals(mapOf("code" to 0, "message" to "ok", "diamond" to 0L, "diamondDebt" to 0L), call("getWalletBalance").value)
        // The debt is given as the string "5" yet answers 5L, so numeric strings are accepted.
        host.backend.setWallet("u1", 120, "5")
        assertEquals(mapOf("code" to 0, "message" to "ok", "diamond" to 120L, "diamondDebt" to 5L), call("getWalletBalance").value)
        // A null diamond makes the read fail; the failure still arrives through success as a map
        // with code -1 and a null diamond, not through error.
        host.backend.setWallet("u1", null, 5)
        val failed = call("getWalletBalance").value as Map<*, *>
        assertEquals(-1, failed["code"])
        assertNull(failed["diamond"])
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        // The same unknown name is not implemented on either channel.
        assertTrue(call("share").notImplemented)
        assertTrue(call("share", channel = "flutter.native/oio").notImplemented)
    }

    @Test
    fun getHevcCapsNamesTheFirstHardwareHevcDecoder() {
        // Registers a decoder for video/hevc at 1920x1080 with a Main10 profile level; the
        // hardware flag sets hardware-accelerated and its opposite as software-only.
        fun decoder(name: String, hardware: Boolean) = ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 1920, 1080)).setColorFormats(intArrayOf(0x7f420888))
                    .setProfileLevels(arrayOf(CodecProfileLevel().also { it.profile = CodecProfileLevel.HEVCProfileMain10 }))
                    .build())
                .build(),
        )
        // The software decoder listed first is passed over (MediaCodecList reads its codecs once, so both go in first).
        decoder("c2.android.hevc.decoder", false)
        decoder("c2.vendor.hevc.decoder", true)
        // main10 is true because the chosen decoder lists the Main10 profile.
        assertEquals(mapOf("hardware" to true, "main10" to true, "codecName" to "c2.vendor.hevc.decoder"),
            call("getHevcCaps", channel = "flutter.native/oio").value)
    }

    @Test
    fun captureVideoFrameCopiesTheLargestVisibleVideoSurface() {
        // With no video surface on screen the answer is null.
        assertNull(call("captureVideoFrame", channel = "flutter.native/oio").value)
        val activity = host.main.get()
        // Four surfaces by area: the FlutterSurfaceView 300x160 = 48000, VideoSurfaces 100x60 =
        // 6000 and 200x150 = 30000, and a GONE one 250x250 = 62500. The expected 200x150 frame
        // means the Flutter surface and the hidden one are both passed over, and the larger of the
        // two remaining wins.
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.addView(FlutterSurfaceView(activity), 300, 160)
        column.addView(VideoSurface(activity), 100, 60)
        column.addView(VideoSurface(activity), 200, 150)
        column.addView(VideoSurface(activity).apply { visibility = View.GONE }, 250, 250)
        activity.setContentView(column)
        host.step()
        // The answer is encoded image bytes; decoding gives back the chosen view's size.
        val png = call("captureVideoFrame", channel = "flutter.native/oio").value as ByteArray
        val frame = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(listOf(200, 150), listOf(frame.width, frame.height))
    }

    @Test
    fun theContainerFillsTheRuntimeSlotsTheBridgeUses() {
        call("initialize", mapOf("hostUid" to "u1"))
        call("open")
        session()
        val fragment = host.container()
        val activity = fragment.requireActivity()
        // One panel flag sets both blocks: pass-through on the web view and paging on the gesture
        // layout.
        bridge("live_setPanelOpen", JSONObject().put("open", true))
        assertTrue(fragment.webView.panelBlocksPassThrough)
        assertTrue(fragment.requireView().findViewById<LiveGestureFrameLayout>(R.id.liveGestureLayout)!!.panelBlocksPager)
        // A room page whose room is not visible sets FLAG_SECURE on the container's window.
        bridge("live_setScreenCapturePage", JSONObject().put("page", "room").put("roomVisible", false))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // Back goes through the page's history first.
        shadowOf(fragment.webView).pushEntryToHistory("index.html?page=home")
        shadowOf(fragment.webView).pushEntryToHistory("index.html?page=recharge")
        // With two history entries the first back is taken by the web view; after that it can go
        // back no further, so the second back answers false.
        assertTrue(LiveSDK.handleBack())
        assertEquals(1, shadowOf(fragment.webView).goBackInvocations)
        assertFalse(LiveSDK.handleBack())

        // app_close finishes the container and lets it go.
        bridge("app_close")
        assertSame(host.main.get(), host.top())
        // After app_close the runtime no longer holds an Activity.
        assertFalse(SdkRuntime.hasAttachedActivity())
    }

    @Test
    fun createFragmentEmbedsTheContainerInAHostsActivity() {
        // Before initialize createFragment throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { LiveSDK.createFragment() }
        call("initialize", mapOf("hostUid" to "u1", "theme" to "light"))
        val callback = object : LiveContainerCallback {}
        LiveSDK.setContainerCallback(callback)
        // A plain FragmentActivity stands in for a host's own screen; commitNow attaches the
        // fragment before the session check.
        val embed = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        embed.get().supportFragmentManager.beginTransaction().add(android.R.id.content, LiveSDK.createFragment()).commitNow()
        assertTrue(session().let { "\"theme\":\"light\"" in it && "\"entryStyle\":\"HEADER_ENTRIES\"" in it })
        // A pick asked for by the embedded page is answered to it through the host's Activity.
        val image = File(embed.get().filesDir, "photo.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        (embed.get().supportFragmentManager.fragments.single() as LiveContainerFragment).bridge
            .postMessage(JSONObject().put("action", "user_pickImage").put("callbackId", "pick").toString())
        // Answers the pick: RESULT_OK with the file's Uri goes back to the exact intent the
        // embedding Activity started for a result.
        shadowOf(embed.get()).receiveResult(shadowOf(embed.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        host.idleUntil { lines.any { "\"callbackId\":\"pick\"" in it } }
        // The pick's response carries a non-empty path.
        assertTrue(lines.first { "\"callbackId\":\"pick\"" in it }.contains(Regex("\"path\":\"[^\"]+\"")))
        // While it is attached another embed fails and open is ignored; close finishes the host's Activity.
        assertThrows(IllegalStateException::class.java) { LiveSDK.createFragment() }
        LiveSDK.open(host.main.get())
        host.step()
        // No "host: start " line at all in this test, so open while embedded started nothing.
        assertFalse(lines.any { it.startsWith("host: start ") })
        call("close")
        assertTrue(embed.get().isFinishing)
        // Destroying the embedding Activity detaches the fragment, so openBottomTabs below can
        // start.
        embed.pause().stop().destroy()

        // openBottomTabs: HOME with bottom tabs, in the theme given to initialize.
        lines.clear()
        // No theme is passed here; the session shows the light theme given to initialize.
        LiveSDK.openBottomTabs(host.main.get())
        host.step()
        assertTrue(session().let { "\"theme\":\"light\"" in it && "\"entryStyle\":\"BOTTOM_TABS\"" in it })
    }
}
