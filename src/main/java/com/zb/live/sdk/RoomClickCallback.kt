/*
 * Passes a room selection to the coordinator as a settled pager position. The index is ignored,
 * and invoke and onRoomSelected behave the same.
 */
package com.zb.live.sdk

import app.live.coordinator.LiveRoomCoordinator
import live.feed.LiveFeedRoom

internal class RoomClickCallback(
    private val coordinator: LiveRoomCoordinator,
) : (LiveFeedRoom, Int) -> Unit {

    override fun invoke(room: LiveFeedRoom, index: Int) {
        onRoomSelected(room, index)
    }

    fun onRoomSelected(room: LiveFeedRoom, index: Int) {
        coordinator.onPagerSettled(room)
    }
}
