/*
 * Handles a freshly loaded page of rooms. It records a perf event, then builds the
 * live_feed_rooms_loaded name and payload pair. It stores that pair on the fragment and emits it
 * over the bridge.
 */
package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController
import live.feed.LiveFeedRoom
import live.feed.PlaybackPerfTracker.INSTANCE as PlaybackPerfTracker
import live.feed.LiveFeedRoomMapKt.toMap

internal class RoomsLoadedCallback(
    private val feed: LiveFeedController,
    private val fragment: LiveContainerFragment,
) : (List<LiveFeedRoom>, Boolean, Int) -> Unit {

    override fun invoke(rooms: List<LiveFeedRoom>, hasMore: Boolean, page: Int) {
        onRoomsLoaded(rooms, hasMore, page)
    }

    fun onRoomsLoaded(rooms: List<LiveFeedRoom>, hasMore: Boolean, page: Int) {
        PlaybackPerfTracker.recordH5Event(
            "rooms_loaded",
            "count=${rooms.size} page=$page hasMore=$hasMore"
        )
        val event = "live_feed_rooms_loaded" to mapOf(
            "rooms" to rooms.map { toMap(it) },
            "hasMore" to hasMore,
            "page" to page,
            "feedNavContext" to feed.currentFeedType.navContext()
        )
        // This replaces any earlier stored load event. The same pair is emitted next, so what is
        // kept and what is sent always match.
        fragment.latestRecommendLoadEvent = event
        fragment.bridge.emitEvent(
            event.first,
            event.second
        )
    }
}
