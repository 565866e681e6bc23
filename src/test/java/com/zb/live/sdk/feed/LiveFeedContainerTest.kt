package com.zb.live.sdk.feed

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.zb.live.rtc.R
import console.AppHost
import console.ConsoleWebView
import io.flutter.plugin.common.MethodChannel
import live.feed.CoverImageCache
import live.feed.FeedSourceContext
import live.feed.LiveCoverView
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
import org.robolectric.shadows.ShadowLog
import sdk.runtime.SdkRuntime

/** The native feed under the container's page, driven by the user's swipes and the page's bridge actions. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class LiveFeedContainerTest {
    private val lines = mutableListOf<String>()
    private lateinit var host: AppHost
    /**
     * Counts up so that each bridge call gets its own callback id: c1, c2, and so on.
     */
    private var callbacks = 0
    /**
     * Read on each use. It throws while no container is attached.
     */
    private val feed get() = SdkRuntime.containerHost!!.feed
    private val rtc get() = SdkRuntime.rtcEngine

    @Before
    fun start() {
        host = AppHost { lines += it }
    }

    @After
    fun stop() = host.close()

    /**
     * Answers are dropped. These tests check effects through the page's lines, the runtime and the
     * logs.
     */
    private fun call(method: String, args: Map<String, Any?>? = null) =
        host.call("com.tbclient/live_sdk", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        })

    /** Signs in with logging on, lets the domains resolve (covers come from the backend) and opens the container. */
    private fun openFeed(): JSONObject {
        call("initialize", mapOf("hostUid" to "u1", "debuggable" to true))
        // Waits until the resource base is the backend's URL, so cover URLs in the first load
        // point at the backend.
        host.idleUntil { SdkRuntime.domainRouter.getResourceBase() == host.backend.baseUrl() }
        call("open")
        return event("live_feed_rooms_loaded")
    }

    /**
     * Keeps only page events with this name, in order, and returns each one's `data` object.
     */
    private fun events(name: String) = lines.filter { it.startsWith("page: event {\"event\":\"$name\"") }
        .map { JSONObject(it.removePrefix("page: event ")).getJSONObject("data") }

    /**
     * `count` is 1-based: this waits for the count-th event of that name and returns it.
     */
    private fun event(name: String, count: Int = 1): JSONObject {
        host.idleUntil { events(name).size >= count }
        return events(name)[count - 1]
    }

    /**
     * Waits for the response line carrying this call's own id, so an earlier answer is never taken
     * for this one.
     */
    private fun bridge(action: String, params: JSONObject = JSONObject()): JSONObject {
        val id = "c${++callbacks}"
        host.bridge(action, params, id)
        val answer = { lines.firstOrNull { it.startsWith("page: response {\"callbackId\":\"$id\"") } }
        host.idleUntil { answer() != null }
        return JSONObject(answer()!!.removePrefix("page: response "))
    }

    private fun ids(rooms: JSONArray) = (0 until rooms.length()).map { rooms.getJSONObject(it).getString("room_id") }

    /**
     * Counts the GETs logged under LiveSDK.HTTP whose URL starts with this path. A query string
     * after the path still counts.
     */
    private fun requests(path: String) = ShadowLog.getLogsForTag("LiveSDK.HTTP").count { it.msg.startsWith("→ GET ${host.backend.baseUrl()}$path") }

    /** The pager slot that shows the room. */
    private fun slot(roomId: String): LiveCoverView {
        val pager = host.top().findViewById<LiveFeedPager>(R.id.liveFeedPager)!!
        return (0 until pager.childCount).map { pager.getChildAt(it) as LiveCoverView }
            .single { it.visibility == View.VISIBLE && it.findViewById<TextView>(R.id.descriptionText)!!.text == "Room $roomId" }
    }

    private fun shown(roomId: String, id: Int) = slot(roomId).findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun videoShows(roomId: String) = !shown(roomId, R.id.placeholderView) && !shown(roomId, R.id.spinner)

    @Test
    fun theFirstLoadPreviewsTheCentreRoomAndSwipesSwitchToThePreloadedNeighbours() {
        // The top room sells tickets, so its video waits behind the page's mask; without it the first room is free.
        host.backend.closeRoom(5)
        val loaded = openFeed()
        val base = host.backend.baseUrl()
        val rooms = loaded.getJSONArray("rooms")
        assertEquals(listOf("13", "21", "2"), ids(rooms).take(3))
        // The first page holds 15 rooms, is page 1 of the recommend feed and reports more to come.
        assertEquals(listOf(15, true, 1, "recommend"), listOf(rooms.length(), loaded["hasMore"], loaded["page"], loaded["feedNavContext"]))
        assertEquals("$base/files/covers/13.png", rooms.getJSONObject(0).getString("cover"))

        // The centre room joins through the player and its first frame takes the cover away; once idle, the next
        // room is preloaded, and the covers two rooms either way come from the backend.
        host.idleUntil { videoShows("13") && rtc.isPrepared("21") && CoverImageCache.getCached("$base/files/covers/2.png") != null }
        assertEquals("13", rtc.primaryRoomId)
        assertTrue(videoShows("13"))
        assertTrue(rtc.isPrepared("21"))
        // The cover is read from the cache only, so its width shows that it was fetched ahead, not
        // on display.
        assertEquals(32, CoverImageCache.getCached("$base/files/covers/2.png")!!.width)

        // A swipe switches to the preloaded stream with no fresh join: it is ready as it settles. The idle preload
        // then warms the room after it.
        host.swipe(true)
        assertEquals("21", rtc.primaryRoomId)
        assertTrue(feed.isRoomPreviewReady(feed.findRoom("21")!!))
        assertTrue(videoShows("21"))
        host.idleUntil { rtc.isPrepared("2") }
        assertTrue(rtc.isPrepared("2"))

        host.swipe(false)
        assertEquals("13", rtc.primaryRoomId)
        assertTrue(feed.isRoomPreviewReady(feed.findRoom("13")!!))
    }

    @Test
    fun aSwipeOnThePageThatNoViewOfItTakesGoesToTheFeed() {
        host.backend.closeRoom(5)
        openFeed()
        // Robolectric's web view, measured 0x0, takes no touch: the gesture layout over the feed hands it on.
        val view = host.container().requireView()
        // Each event is 16 ms after the last. The drag goes from 80% to 30% of the view's height,
        // half the view upward.
        val down = SystemClock.uptimeMillis()
        listOf(0.8f, 0.75f, 0.5f, 0.3f, 0.3f).forEachIndexed { i, y ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 4 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 16L * i, action, view.width / 2f, y * view.height, 0))
        }
        host.idleUntil { feed.currentRoom!!.roomId == "21" }
        assertEquals("21", feed.currentRoom!!.roomId)
    }

    @Test
    fun moreRoomsLoadNearTheEndOfEverySourceUntilTheServerHasNoMore() {
        val rooms = openFeed().getJSONArray("rooms")
        // Nine swipes down the recommend feed: six rooms are left, not yet near its end.
        repeat(9) { host.swipe(true) }
        // Index 9 of 15 rooms has not yet asked for page 2.
        assertEquals(listOf(9, 0), listOf(feed.currentIndex, events("live_feed_rooms_appended").size))
        // The page's pools of three rooms start on their last: near the end, page 2 follows; the server has no more.
        val pool = JSONArray((0 until 3).map { rooms.get(it) })
        // Each source is paired with the endpoint of its page 2 and the room ids that page
        // appends.
        val sources = listOf(
            Triple("discover_feed", "/room/api/v1/discover/feed", listOf("1", "8", "15", "22")),
            Triple("follow_recommend", "/room/api/v1/follow/recommend", listOf("19")),
            Triple("following", "/room/api/v1/following", listOf("22", "23")),
            Triple("recommend", "/room/api/v1/recommend", listOf("6", "14", "22", "3", "11", "19")),
        )
        // The appended events add up across sources, so the i-th source's event is number i + 1.
        sources.forEachIndexed { i, (source, path, appended) ->
            if (source == "following") for (id in 1L..24L) host.backend.follow("u1", id)
            if (source == "recommend") {
                // Back on the recommend feed its list, room and page come back: one more swipe asks for its page 2.
                bridge("live_restoreRecommendFeed")
                assertEquals(listOf(FeedSourceContext.RECOMMEND, 9, ids(rooms)), listOf(feed.currentFeedType, feed.currentIndex, feed.roomIds))
                host.swipe(true)
            } else {
                val answer = bridge("live_applyFeedPool", JSONObject().put("feedContext", source).put("startRoomId", "21")
                    .put("rooms", pool).put("page", 1).put("hasMore", true))
                assertEquals(source, answer.getJSONObject("data").getString("feedContext"))
                assertEquals(ids(pool), feed.roomIds.take(3))
            }
            val event = event("live_feed_rooms_appended", i + 1)
            // Every page 2 reports hasMore false, which is what stops the next request.
            assertEquals(listOf(source, 2, false), listOf(event["feedNavContext"], event["page"], event["hasMore"]))
            assertEquals(appended, ids(event.getJSONArray("rooms")))
            assertEquals(appended, feed.roomIds.takeLast(appended.size))
            // The next room is near the end too, but nothing more is asked for.
            val asked = requests(path)
            host.swipe(true)
            // A fixed 300 ms, since there is no event to wait on when nothing is asked for.
            host.idle(300)
            assertEquals(asked, requests(path))
        }
    }

    @Test
    fun aRoomTheServerReportsClosedIsMarkedInPlaceAndAPullOnTheFirstRoomRefreshes() {
        openFeed()
        // Closed after the first load, so the room stays in the list until a status check finds
        // it.
        host.backend.closeRoom(13)
        host.swipe(true)
        // The status check after the settle finds it closed: it keeps its place and shows that it has ended.
        host.idleUntil { shown("13", R.id.statusText) }
        assertTrue(shown("13", R.id.statusText))
        assertEquals(listOf("5", "13", "21"), feed.roomIds.take(3))
        assertFalse(feed.findRoom("13")!!.isLive)

        host.swipe(false)
        // The first swipe back lands on room 5, the first room. The second is the pull that
        // refreshes.
        host.swipe(false)
        val refreshed = event("live_feed_rooms_loaded", 2)
        // The refreshed list leaves out the closed room 13.
        assertEquals(listOf("5", "21", "2"), ids(refreshed.getJSONArray("rooms")).take(3))
        assertEquals("5", feed.currentRoom!!.roomId)
    }

    @Test
    fun theFeedsBridgeActions() {
        host.backend.closeRoom(5)
        openFeed()
        host.swipe(true)
        // A refresh from the page reloads quietly and keeps the room on screen.
        bridge("live_feed_refresh")
        event("live_feed_rooms_loaded", 2)
        assertEquals("21", feed.currentRoom!!.roomId)
        assertEquals("21", bridge("live_getContainerState").getJSONObject("data").getString("roomId"))

        // The page's feed visibility keeps the covers up or lets them go (the pager records each change).
        val keeps = { ShadowLog.getLogsForTag("FeedAccept").count { it.msg.startsWith("PAGER_KEEP_COVERS keep=true") } }
        val kept = keeps()
        bridge("live_setFeedVisible", JSONObject().put("visible", true))
        assertTrue(keeps() > kept)
        bridge("live_setFeedVisible", JSONObject().put("visible", false))
        assertFalse(host.top().findViewById<LiveFeedPager>(R.id.liveFeedPager)!!.keepCoversVisible)
        // The native feed keeps its preview; the page's trace goes to the feed's log.
        assertEquals("ignored_native_feed", bridge("live_previewStop").getString("message"))
        assertEquals("21", rtc.primaryRoomId)
        bridge("live_feedAcceptTrace", JSONObject().put("event", "pool_tap").put("detail", "room=21"))
        assertTrue(ShadowLog.getLogsForTag("FeedAccept").any { it.msg.startsWith("H5_POOL_TAP room=21") })

        // In a room, a switch from the page moves the feed and enters the next room.
        bridge("live_seamlessEnter", JSONObject().put("roomId", ""))
        val state = { bridge("live_getContainerState").getJSONObject("data").let { it.getString("mode") + " " + it.getString("roomId") } }
        host.idleUntil { state() == "ROOM 21" }
        // Delta 1 moves to the room after 21 in the feed, which is 2.
        bridge("live_switchRoom", JSONObject().put("delta", 1))
        host.idleUntil { state() == "ROOM 2" }
        assertEquals("ROOM 2", state())
        assertEquals("2", feed.currentRoom!!.roomId)
    }
}
