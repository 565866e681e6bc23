/*
 * Returns true without renewing when a session-only enter finds the player already joined to the
 * room, and otherwise returns the player's renewEnterToken result.
 */
package app.live.coordinator

import live.feed.LiveFeedRoom
import logging.LiveLogger

internal fun LiveRoomCoordinator.renewEnterTokenOrSkip(
    sessionOnly: Boolean,
    room: LiveFeedRoom,
    session: LiveEnterSession
): Boolean {
    if (sessionOnly && player.isRoomJoined(room.roomId)) {
        LiveLogger.infoTagged(TAG, "sessionOnly skip renewEnterToken — live stream room=${room.roomId}")
        return true
    }
    return player.renewEnterToken(session)
}
