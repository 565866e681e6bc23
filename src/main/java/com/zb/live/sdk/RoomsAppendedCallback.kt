/*
 * Handles rooms appended to the feed. It records a perf event, then emits live_feed_rooms_appended
 * over the fragment bridge. The event carries each room mapped, the total size, hasMore, the page
 * and the current feed's nav context.
 */
package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController
import live.feed.LiveFeedRoom
import live.feed.PlaybackPerfTracker.INSTANCE as PlaybackPerfTracker
import live.feed.LiveFeedRoomMapKt.toMap

internal class RoomsAppendedCallback(
    private val feed: LiveFeedController,
    private val fragment: LiveContainerFragment,
) : (List<LiveFeedRoom>, Int, Boolean, Int) -> Unit {

    override fun invoke(rooms: List<LiveFeedRoom>, total: Int, hasMore: Boolean, page: Int) {
        onRoomsAppended(rooms, total, hasMore, page)
    }

    fun onRoomsAppended(rooms: List<LiveFeedRoom>, total: Int, hasMore: Boolean, page: Int) {
        // The nav context is read once here, so the perf record and the bridge event carry the
        // same value even if the feed type changes later.
        val ctx = feed.currentFeedType.navContext()
        PlaybackPerfTracker.recordH5Event(
            "rooms_appended",
            "ctx=$ctx count=${rooms.size} total=$total page=$page"
        )
        fragment.bridge.emitEvent(
            "live_feed_rooms_appended",
            mapOf(
                "rooms" to rooms.map { toMap(it) },
                "totalSize" to total,
                "hasMore" to hasMore,
                "page" to page,
                "feedNavContext" to ctx
            )
        )
    }
}
