/*
 * Runs the whole SDK inside an AppHost. Setup calls initialize and open on the live_sdk method
 * channel, then waits for the feed's preview RTC join and a connected IM account. Tests act as the
 * page: they send bridge actions with a callback id and read replies and events back from the
 * host's printed lines prefixed "page: response" and "page: event". Checks cover container state,
 * SdkRuntime.rtc, and the engine's channel fields read by reflection. The backend and ImCloud are
 * driven to post messages, close rooms, mark tickets paid and shorten token lifetimes.
 */
package com.zb.live.sdk

import app.rtc.AudienceRtcController
import app.rtc.AudienceRtcControllerTest
import console.AppHost
import console.ConsoleWebView
import imcloud.ImCloud
import io.flutter.plugin.common.MethodChannel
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
import org.robolectric.annotation.Config
import sdk.runtime.SdkRuntime

/** Entering and leaving a live room from the container, as the H5 page drives it through the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class LiveRoomEnterLeaveTest {
    /**
     * Every line the host prints. It is never cleared, so reply and event searches span the whole
     * test.
     */
    private val lines = mutableListOf<String>()
    private lateinit var host: AppHost
    /**
     * Counter behind the unique callback ids c1, c2 and so on.
     */
    private var callbacks = 0

    @Before
    fun start() {
        host = AppHost { lines += it }
        var done = false
        // error and notImplemented throw, so a failure of initialize or open fails setup at once.
        host.call("com.tbclient/live_sdk", "initialize", mapOf("hostUid" to "u1"), object : MethodChannel.Result {
            override fun success(result: Any?) { done = true }
            override fun error(code: String, message: String?, details: Any?) = throw AssertionError(message)
            override fun notImplemented() = throw AssertionError()
        })
        waitFor { done }
        host.call("com.tbclient/live_sdk", "open", null, object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(code: String, message: String?, details: Any?) = throw AssertionError(message)
            override fun notImplemented() = throw AssertionError()
        })
        // The feed previews its first room (5, ticketed) once the page has its session and IM is connected.
        waitFor { SdkRuntime.rtc.isJoined && imStates().any { it.getString("account") == "connected" } }
    }

    @After
    fun stop() = host.close()

    /**
     * Idles the host 20 ms at a time until done holds, failing after 15 s.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            host.idle(20)
        }
    }

    /** The page's call; returns the reply (code, message, data). */
    private fun bridge(action: String, params: JSONObject = JSONObject()): JSONObject {
        // The reply is the first response line whose callbackId matches this call's fresh id, so
        // replies to earlier calls are never taken for it.
        val id = "c${++callbacks}"
        host.bridge(action, params, id)
        var reply: JSONObject? = null
        waitFor {
            reply = lines.filter { it.startsWith("page: response ") }.map { JSONObject(it.substringAfter("page: response ")) }
                .firstOrNull { it.getString("callbackId") == id }
            reply != null
        }
        return reply!!
    }

    /**
     * Keeps only event lines whose JSON begins with the event key, filters by name and returns
     * each event's data object.
     */
    private fun events(name: String) = lines.filter { it.startsWith("page: event {\"event\"") }
        .map { JSONObject(it.substringAfter("page: event ")) }.filter { it.getString("event") == name }.map { it.getJSONObject("data") }

    private fun imStates() = events("im_state")

    private fun state() = bridge("live_getContainerState").getJSONObject("data")

    private fun pool(vararg ids: Int) = JSONArray().also { rooms ->
        ids.forEach { rooms.put(JSONObject().put("room_id", it).put("rtc_channel", "room_$it").put("rtc_host_uid", 5000 + it).put("is_live", true)) }
    }

    /** live_seamlessEnter with a recommend pool starting at the room; waits until the coordinator is done with it. */
    private fun enter(roomId: Int, vararg others: Int): JSONObject {
        // The generation is read before the request. The wait ends once it has grown and the
        // snapshot holds a session or an error message, so a refused entry also returns.
        val generation = SdkRuntime.containerHost!!.snapshot().switchGeneration
        assertEquals("accepted", bridge("live_seamlessEnter", JSONObject().put("roomId", "$roomId").put("feedContext", "recommend")
            .put("rooms", pool(roomId, *others))).getString("message"))
        waitFor { SdkRuntime.containerHost!!.snapshot().let { it.switchGeneration > generation && (it.session != null || it.errorMessage != null) } }
        return state()
    }

    /**
     * False until an im_state event exists; then true only if the newest one is connected and its
     * joinedRoomId is the channel.
     */
    private fun imJoined(channel: String) = imStates().lastOrNull()?.let { it.getString("account") == "connected" && it.optString("joinedRoomId") == channel } == true

    /** The engine stand-in's channel of a room: its subscriptions and mutes, as the app left them. */
    private fun channel(roomId: String, field: String): Any? {
        // The controller's engine field is private, so it is read by reflection and handed to the
        // shared channel reader.
        val engine = AudienceRtcController::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(SdkRuntime.rtc)
        return AudienceRtcControllerTest.channel(engine, "room_$roomId", field)
    }

    @Test
    fun seamlessEnterUpgradesThePreviewJoinsTheRoomsImAndForwardsItsMessages() {
        // Posted before the entry, so it has to come back as history.
        ImCloud.get().postRoomMessage("room_13", "901", "Ann", "earlier")
        enter(13, 7)
        // The room's RTC session replaces the preview's: playing again once the engine has joined it.
        waitFor { state().getBoolean("playing") }
        val state = state()
        assertEquals(listOf("ROOM", "LIVE_ROOM", "13"), listOf(state["mode"], state["overlay"], state["roomId"]))
        assertEquals("room_13", state.getJSONObject("session").getString("rtcChannel"))
        assertTrue(state.getJSONObject("capabilities").getBoolean("chat"))
        assertEquals("13", SdkRuntime.rtc.primaryRoomId)
        waitFor { imJoined("room_13") }

        // The history comes first, then the history_complete event with its own fields, then live messages.
        waitFor { events("room_message").any { it.optString("customEvent") == "history_complete" } }
        // Takes the events up to and including the first history_complete: here "earlier" and the
        // marker, whose historyChatCount of 1 counts that single history message.
        val history = events("room_message").let { all -> all.take(all.indexOfFirst { it.optString("customEvent") == "history_complete" } + 1) }
        assertEquals(listOf("earlier", ""), history.map { it.getString("text") })
        assertTrue(history[0].getBoolean("isHistory"))
        assertEquals(1, history[1].getInt("historyChatCount"))
        ImCloud.get().postRoomMessage("room_13", "902", "Bob", "hello")
        // 10001 is the IM user id of the signed-in user, as the last test asserts.
        ImCloud.get().postPrivateMessage("903", "Cid", "10001", "psst")
        waitFor { events("room_message").any { it["text"] == "hello" } && events("private_message").isNotEmpty() }
        assertEquals(listOf("room_13", "902", "Bob", "hello", false), events("room_message").first { it["text"] == "hello" }.let {
            listOf(it["channel"], it["uid"], it["author"], it["text"], it["isHistory"])
        })
        assertEquals(listOf("903", "Cid", "psst"), events("private_message")[0].let { listOf(it["uid"], it["author"], it["text"]) })
    }

    @Test
    fun exitAndLeaveGoBackToTheFeedKeepingOrStoppingPlaybackAndAClosedRoomToo() {
        enter(13, 7)
        assertEquals("exit_to_feed", bridge("live_exitToFeed").getString("message"))
        waitFor { state().getString("mode") == "FEED" }
        // After exiting to the feed with playback kept, 300 ms more idling still finds room 13
        // primary and joined.
        host.idle(300)
        assertEquals("13", SdkRuntime.rtc.primaryRoomId)
        assertTrue(SdkRuntime.rtc.isJoined)

        enter(13, 7)
        // live_leaveRoom with keepPlayback false also returns exit_to_feed, but it stops playing.
        assertEquals("exit_to_feed", bridge("live_leaveRoom", JSONObject().put("keepPlayback", false)).getString("message"))
        waitFor { state().let { it.getString("mode") == "FEED" && !it.getBoolean("playing") } }

        // The room closes while open: the page hears IM's room-closed error and goes back to the feed. ImCloud outlives
        // the test, so the room closed here is one no other test uses.
        assertEquals("LIVE_ROOM", enter(21, 13).getString("overlay"))
        waitFor { imJoined("room_21") }
        // Closed in both the backend and ImCloud: IM reports error 705 to the page. After exiting
        // with roomClosed, the feed's entry for room 21 is no longer live.
        host.backend.closeRoom(21)
        ImCloud.get().closeRoom("room_21")
        waitFor { imStates().last().optInt("errorCode") == 705 }
        bridge("live_exitToFeed", JSONObject().put("roomClosed", true).put("keepPlayback", false))
        waitFor { state().getString("mode") == "FEED" }
        assertFalse(SdkRuntime.containerHost!!.feed.findRoom("21")!!.isLive)
    }

    @Test
    fun anUnpaidTicketIsRefusedThePageMasksAndMutesItsPreviewAndAPaidOneEnters() {
        assertEquals("5", SdkRuntime.rtc.primaryRoomId)
        // Masking blurs the remote view, and the ticket mute mutes only room 5's audio.
        // live_muteRemote also mutes its video, and clearing both returns both flags to false.
        bridge("live_setVideoMasked", JSONObject().put("masked", true).put("roomId", "5"))
        bridge("live_setTicketAudioMuted", JSONObject().put("muted", true).put("roomId", "5"))
        host.idle(100)
        assertTrue(AudienceRtcController.isBlurRemote(SdkRuntime.rtc))
        assertEquals(listOf(true, false), listOf(channel("5", "muteAllAudio"), channel("5", "muteAllVideo")))
        bridge("live_muteRemote", JSONObject().put("mute", true))
        host.idle(100)
        assertEquals(true, channel("5", "muteAllVideo"))
        bridge("live_muteRemote", JSONObject().put("mute", false))
        bridge("live_setTicketAudioMuted", JSONObject().put("muted", false).put("roomId", "5"))
        host.idle(100)
        assertEquals(listOf(false, false), listOf(channel("5", "muteAllAudio"), channel("5", "muteAllVideo")))

        // Unpaid, entering room 5 ends in the ERROR overlay with "ticket required" and no chat.
        // After markTicketPaid the same entry opens the live room, and IM joins room_5.
        val refused = enter(5, 13)
        assertEquals(listOf("ROOM", "ERROR", "ticket required"), listOf(refused["mode"], refused["overlay"], refused["errorMessage"]))
        assertFalse(refused.getJSONObject("capabilities").getBoolean("chat"))
        host.backend.markTicketPaid("u1", 5)
        val paid = enter(5, 13)
        assertEquals(listOf("LIVE_ROOM", "5"), listOf(paid["overlay"], paid.getJSONObject("session")["roomId"]))
        waitFor { imJoined("room_5") }
    }

    @Test
    fun joinRoomEntersWithThePagesCredentialsAndAnImTokenThatExpiresInTheRoomIsFetchedAgain() {
        // The page fetches the room's credentials itself and joins with them.
        val credentials = bridge("http_request", JSONObject().put("method", "POST").put("path", "/room/api/v1/rooms/7/enter"))
            .getJSONObject("data").getJSONObject("body").getJSONObject("data")
        val joined = bridge("live_joinRoom", JSONObject().put("roomId", "7").put("channel", credentials["rtc_channel"])
            .put("token", credentials["rtc_token"]).put("hostUid", credentials["rtc_host_uid"]).put("imToken", credentials["im_token"])
            .put("imAppKey", credentials["im_app_key"]).put("imUserId", credentials["im_user_id"]).put("imChannel", credentials["im_group_id"])
            .put("imExpireAt", credentials["token_expire_at"]))
        assertEquals(listOf(0, "success"), listOf(joined["code"], joined["message"]))
        assertEquals("7", SdkRuntime.rtc.primaryRoomId)
        waitFor { imJoined("room_7") }

        // im_connectExisting connects the signed-in user with a fresh IM token, here one that lives two seconds.
        host.backend.setTokenTtl(2)
        val existing = bridge("im_connectExisting").getJSONObject("data")
        assertEquals(listOf(true, true), listOf(existing["exists"], existing["started"]))
        val shortLived = System.currentTimeMillis() / 1000 + 2
        host.backend.setTokenTtl(7200)
        // Past its expiry IM holds a new token and is back in the room.
        waitFor { System.currentTimeMillis() / 1000 > shortLived + 1 }
        // The second dot-separated part of the stored token is read as a number. Only the token
        // fetched under the 7200 TTL can pass shortLived plus 3600, and IM must be back in room_7
        // as well.
        waitFor { SdkRuntime.tokenStore.token.split(".")[1].toLong() > shortLived + 3600 && imJoined("room_7") }
        assertEquals("10001", imStates().last().getString("userId"))
        // A message posted after the renewal still reaches the page, so the room subscription
        // survived the token change.
        ImCloud.get().postRoomMessage("room_7", "902", "Bob", "still here")
        waitFor { events("room_message").any { it.getString("text") == "still here" } }
    }
}
