/*
 * Resyncs the feed's video for the given room and does nothing else.
 */
package app.live.coordinator

import live.feed.LiveFeedRoom

internal suspend fun LiveRoomCoordinator.fetchSessionOnly(room: LiveFeedRoom) {
    feed.resyncVideoAfterEnter(room)
}
