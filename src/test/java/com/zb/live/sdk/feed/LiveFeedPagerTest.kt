/*
 * Exercises LiveFeedPager on its own in a 1000x2000 pixel layout, with a listener that records
 * settles, taps, preloads and pull-refreshes as strings in `events`, so each test compares their
 * exact order. Touches are synthesized as a down, moves and an up at x 500, 16 ms apart, and the
 * main looper is then advanced 400 ms so a settle can finish. Every test starts on page 0 of rooms
 * a, b and c.
 */
package com.zb.live.sdk.feed

import android.app.Activity
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zb.live.rtc.R
import java.time.Duration
import live.feed.LiveFeedRoom
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LiveFeedPagerTest {
    private val events = mutableListOf<String>()
    private val rooms = listOf(room("a"), room("b"), room("c"))
    private lateinit var pager: LiveFeedPager

    /**
     * Only the id and the ticket vary; every room's description is "t", which the centre check
     * relies on.
     */
    private fun room(id: String, ticket: Int = 0) =
        LiveFeedRoom(id, "t", "", "h", "", 0, "ch", "tok", 0, 0, 0, true, ticket)

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        pager = LiveFeedPager(activity, null)
        // Measured and laid out by hand so the pager has its 2000 pixel page height before any
        // touch; the drag thresholds are taken against it.
        activity.setContentView(pager, ViewGroup.LayoutParams(1000, 2000))
        pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1000, 2000)
        pager.listener = object : LiveFeedPager.Listener {
            override fun onPageScroll(index: Int, offset: Float, pageHeight: Int, phase: String) {}
            override fun onPageSettled(index: Int, room: LiveFeedRoom) { events += "settled $index ${room.roomId}" }
            override fun onRoomTap(room: LiveFeedRoom) { events += "tap ${room.roomId}" }
            override fun onPreloadRequested(room: LiveFeedRoom, direction: Int) { events += "preload ${room.roomId} $direction" }
            override fun onDragStateChanged(dragging: Boolean) {}
            override fun onPullRefresh() { events += "refresh" }
        }
        pager.setRooms(rooms, 0)
    }

    private fun touch(vararg ys: Float, settle: Boolean = true) {
        val down = SystemClock.uptimeMillis()
        ys.forEachIndexed { i, y ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; ys.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16L, action, 500f, y, 0))
        }
        // Passing settle = false leaves a slide still running for the next touch.
        if (settle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun dragsPastFifteenPercentMoveOnePageShorterOnesSpringBack() {
        // A 400 pixel drag up is 20% of the 2000 page height, past 15%: b is preloaded in
        // direction 1, then page 1 settles.
        touch(1500f, 1400f, 1100f, 1100f)
        assertEquals(listOf("preload b 1", "settled 1 b"), events)
        assertEquals(1, pager.currentPage)
        events.clear()
        // From page 1, a 200 pixel drag down is 10%: a is preloaded in direction -1, but the page
        // springs back to 1 with no offset left.
        touch(1000f, 1100f, 1200f, 1200f)
        assertEquals(listOf("preload a -1", "settled 1 b"), events)
        assertEquals(1, pager.currentPage)
        assertEquals(0f, pager.pageOffset)
    }

    @Test
    fun aTapIsARoomTapAndAPullOnTheFirstPageAsksForARefresh() {
        touch(800f, 800f)
        touch(500f, 540f, 540f)
        touch(500f, 600f, 600f)
        // A still touch is a tap on room a; of the two short pulls down on page 0, one settles
        // back on a and one asks for a refresh, and the page never moves.
        assertEquals(listOf("tap a", "settled 0 a", "refresh"), events)
        assertEquals(0, pager.currentPage)
    }

    @Test
    fun aDragUpAndBackDownOnTheFirstPageReturnsThePageAndDoesNotRefresh() {
        // The drag goes 200 pixels up and then back to its start: b is still preloaded, but the
        // page returns to 0 and nothing asks for a refresh.
        touch(1500f, 1400f, 1300f, 1450f, 1500f, 1500f)
        assertEquals(listOf("preload b 1", "settled 0 a"), events)
        assertEquals(0f, pager.pageOffset)
    }

    @Test
    fun aTouchDuringTheSlideAfterADragLetsTheSlideFinishFirst() {
        touch(1500f, 1400f, 1100f, 1100f, settle = false)
        touch(800f, 800f)
        // The tap reaches b, after b has settled, so the second touch waited for the slide.
        assertEquals(listOf("preload b 1", "settled 1 b", "tap b"), events)
        assertEquals(0f, pager.pageOffset)
    }

    @Test
    fun roomsAppendedToAnEmptyListShowTheFirstOneInTheCentre() {
        pager.setRooms(emptyList(), 0)
        pager.appendRooms(rooms)
        // The centre slot is the visible child with no vertical translation.
        val centre = (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.visibility == View.VISIBLE && it.translationY == 0f }
        assertEquals("t", centre.findViewById<TextView>(R.id.descriptionText)!!.text.toString())
    }

    @Test
    fun aTicketRoomWaitsBehindTheBlurMaskUntilItsMaskStateIsKnown() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field, so the finally block restores it for later tests in the same
        // process.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            pager.setRooms(listOf(room("t", ticket = 1)), 0)
            val center = (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.visibility == View.VISIBLE }
            val image = center.findViewById<ImageView>(R.id.coverImage)!!
            assertEquals(View.VISIBLE, image.visibility)
            // The ticket room's cover shows the blur mask while its mask state is unknown.
            assertEquals(R.drawable.live_ticket_blur_mask, shadowOf(image.drawable).createdFromResId)
            // Once the mask state reads false, a refresh hides the cover.
            pager.ticketVideoMaskState = { false }
            pager.refresh()
            assertEquals(View.GONE, image.visibility)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
