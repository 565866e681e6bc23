/*
 * Leaves room mode and returns the coordinator to feed preview. It can first mark the closing room
 * closed, then stops IM and resets mode, phase, session, error and streaming before it decides
 * what to do with playback. Playback is kept only in the RECOMMEND feed when the caller asks for
 * it, and other feeds also restore recommend navigation. Scroll is re-enabled and the callbacks
 * and listener are notified last.
 */
package app.live.coordinator

import live.feed.FeedSourceContext
import live.feed.PlaybackPerfTracker.INSTANCE as PlaybackPerfTracker
import logging.LiveLogger
import sdk.runtime.SdkRuntime

/**
 * 退出直播间，返回流内预览。
 */
internal suspend fun LiveRoomCoordinator.returnToFeedPreview(
    markRoomClosed: Boolean,
    keepPlayback: Boolean
) {
    if (markRoomClosed) {
        // The id falls back from the coordinator's room to the feed's current room, and a blank id
        // skips the marking.
        val closingRoomId = room?.roomId ?: feed.currentRoom?.roomId.orEmpty()
        if (closingRoomId.isNotBlank()) {
            feed.markRoomClosed(closingRoomId)
        }
    }
    val restoreRecommend = feed.currentFeedType() != FeedSourceContext.RECOMMEND
    // For example, keepPlayback=true in a non-RECOMMEND feed gives restoreRecommend=true and
    // effectiveKeep=false, so playback is stopped.
    val effectiveKeep = keepPlayback && !restoreRecommend
    PlaybackPerfTracker.recordExitToFeed(
        room?.roomId ?: feed.currentRoom?.roomId.orEmpty(),
        effectiveKeep
    )
    stopImSession()
    mode = CoordinatorMode.FEED
    phase = CoordinatorPhase.FEED_PREVIEW
    session = null
    errorMessage = null
    streaming = false
    val rtc = SdkRuntime.rtcEngine
    rtc.requestHostBackground(false)
    if (restoreRecommend) {
        player.stopPlayback()
        feed.restoreRecommendNav(false)
        rtc.requestHostBackground(false)
    } else if (!effectiveKeep) {
        player.stopPlayback()
        rtc.requestHostBackground(false)
    } else {
        val back = room ?: feed.currentRoom
        // With no room on either side, nothing is played and nothing is stopped.
        if (back != null) {
            player.playPreview(back, feed.centerTextureView)
            rtc.requestHostBackground(false)
        }
    }
    feed.recordPlayEvent(
        "exit_to_feed",
        feed.currentRoom?.roomId.orEmpty(),
        detail = "keepPlayback=$keepPlayback effectiveKeep=$effectiveKeep restoreRecommend=$restoreRecommend"
    )
    onSwitch?.invoke(false)
    feed.setScrollEnabled(true)
    notifyRoomListener()
    onExitFeed?.invoke()
    LiveLogger.infoTagged(TAG, "exitToFeed keepPlayback=$keepPlayback")
}
