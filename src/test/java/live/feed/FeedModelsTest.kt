/*
 * Checks the JSON readers for feed rooms and the map handed to the H5 page, which must read back
 * through those same readers. It also checks the merge that drops rooms already shown when pages
 * are appended, and feed context names passed to and from the H5 page.
 */
package live.feed

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FeedModelsTest {
    /**
     * The cover URL is built from the id, so the map test can check that the cover comes back
     * unchanged.
     */
    private fun room(id: String, online: Long = 0, ticket: Int = 0) =
        LiveFeedRoom(id, "t", "http://c/$id.png", "h", "", 7, "ch", "tok", 9, 5, online, true, ticket)

    @Test
    fun roomJsonAliasesAndTheMapTheH5PageGetsReadBackAlike() {
        // viewer_count wins over online when both are present, online_count is read when it stands
        // alone, and a negative online count becomes 0.
        assertEquals(12L, RoomJsonKt.viewerCount(JSONObject("""{"viewer_count":12,"online":3}""")))
        assertEquals(8L, RoomJsonKt.viewerCount(JSONObject("""{"online_count":8}""")))
        assertEquals(0L, RoomJsonKt.viewerCount(JSONObject("""{"online":-4}""")))
        // ticket_show_status is read as given, and a missing key reads as 0.
        assertEquals(2, parseTicketShowStatus(JSONObject("""{"ticket_show_status":2}""")))
        assertEquals(0, parseTicketShowStatus(JSONObject("{}")))
        assertEquals(false, RoomJsonKt.parseLiveStatus(JSONObject("""{"code":6002}""")))
        assertEquals(true, RoomJsonKt.parseLiveStatus(JSONObject("""{"code":0,"data":{"isLive":true}}""")))
        assertNull(RoomJsonKt.parseLiveStatus(JSONObject("""{"code":0,"data":{}}""")))

        // What toMap hands the H5 page comes back in a pool: the same readers must find the values.
        val json = JSONObject(LiveFeedRoomMapKt.toMap(room("42", online = 31, ticket = 1)))
        // toMap writes room_id and cover under those names, and its viewer and ticket keys are
        // ones the readers accept, so 31 and 1 come back.
        assertEquals("42", json.getString("room_id"))
        assertEquals("http://c/42.png", json.getString("cover"))
        assertEquals(31L, RoomJsonKt.viewerCount(json))
        assertEquals(1, parseTicketShowStatus(json))
        assertEquals(7, json.getInt("rtc_host_uid"))
        assertEquals(true, json.getBoolean("is_live"))
    }

    @Test
    fun appendedPagesKeepOnlyRoomsNotSeenYet() {
        val known = mutableSetOf("1", "2")
        // known starts as 1 and 2; from 2, 3, blank, 3, 4 only 3 and 4 are kept, because 2 is
        // known, the blank id is dropped and the second 3 repeats one in the same page.
        val first = RoomMerger.INSTANCE.filterNew(known, listOf(room("2"), room("3"), room(" "), room("3"), room("4")))
        assertEquals(listOf("3", "4"), first.map { it.roomId })
        // The first call added 3 and 4 to known, so from this page only 5 is new.
        assertEquals(listOf("5"), RoomMerger.INSTANCE.filterNew(known, listOf(room("4"), room("5"))).map { it.roomId })
    }

    @Test
    fun feedContextNamesFromTheH5PageRoundTrip() {
        // fromName accepts both the lower-case name and the constant's own name, and gives null
        // for a name it does not know.
        assertEquals(FeedSourceContext.DISCOVER_FEED, FeedSourceContext.fromName("discover_feed"))
        assertEquals(FeedSourceContext.FOLLOWING, FeedSourceContext.fromName("FOLLOWING"))
        assertNull(FeedSourceContext.fromName("nearby"))
        // Every constant's wireName maps back to that same constant.
        FeedSourceContext.entries.forEach { assertEquals(it, FeedSourceContext.fromName(it.wireName())) }
    }
}
