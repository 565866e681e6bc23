package app.live.coordinator

import com.zb.live.sdk.feed.LiveFeedController
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.feed.FeedSourceContext
import live.feed.LiveFeedRoom
import live.feed.PlaybackPerfTracker
import logging.LiveLogger
import sdk.runtime.SdkRuntime
import sdk.runtime.SdkRuntime.ImRoomIntentTicket

internal class LiveRoomCoordinator(
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val feed: LiveFeedController,
    private val uiStore: AppUiStore,
    private val imCoordinator: LiveImCoordinator,
    private val playbackOrchestrator: PlaybackOrchestrator,
) {
    /**
     * Each read takes a fresh store snapshot, so the log values and the subscribe decision may see
     * different modes.
     */
    private val displayMode: AppDisplayKey
        get() = uiStore.snapshot().activeDisplayKey()

    /**
     * Enters a room by id, applying the room pool first when a context and a non-empty pool are given.
     */
    suspend fun enterRoomById(
        ctx: FeedSourceContext?,
        poolRooms: List<LiveFeedRoom>?,
        roomId: String,
        ticket: ImRoomIntentTicket,
        warmupBefore: Int,
        smoothScroll: Boolean,
    ) = withContext(ioDispatcher) {
        // An empty pool counts as no pool, so the pager is left untouched.
        val safePoolRooms = poolRooms?.takeIf { it.isNotEmpty() }
        if (ctx != null && safePoolRooms != null) {
            withContext(Dispatchers.Main) {
                feed.showPager()
                feed.applyRoomPool(
                    rooms = safePoolRooms,
                    targetRoomId = roomId,
                    context = ctx,
                    isLoadMore = false,
                    warmupBefore = warmupBefore,
                    smoothScroll = smoothScroll,
                )
            }
        }
        // A room missing from the feed is entered with a room that carries only its id.
        val room = feed.findRoom(roomId) ?: LiveFeedRoom(roomId = roomId)
        feed.recordPlayEvent(
            "pool_enter_by_id",
            roomId,
            detail = "ctx=${ctx?.key.orEmpty()} pool=${poolRooms?.size ?: 0} mode=$displayMode isSwitch=${displayMode == AppDisplayKey.ROOM} settled=${feed.isRoomPreviewReady(room)}",
        )
        LiveLogger.info(TAG, "enterRoomById roomId=$roomId mode=$displayMode pool=${poolRooms?.size} settled=${feed.isRoomPreviewReady(room)}")
        // Keep the video when RTC is already in this room, the store holds it, or it is the current room
        val rtcInRoom = SdkRuntime.rtc.currentRoomId == roomId && SdkRuntime.rtc.isJoined
        val storeHasRoom = playbackOrchestrator.hasRoom(room.roomId)
        val keepVideo = rtcInRoom || storeHasRoom || feed.isRoomCurrent(room)
        enterRoomClaimed(room, allowSubscribe = displayMode == AppDisplayKey.ROOM, keepVideo = keepVideo, imIntentTicket = ticket)
    }

    /**
     * Core room apply: claim the room's preview, enter the room, then ask [PlaybackOrchestrator] to promote it.
     */
    private fun enterRoomClaimed(
        room: LiveFeedRoom,
        allowSubscribe: Boolean,
        keepVideo: Boolean,
        imIntentTicket: ImRoomIntentTicket,
    ) {
        scope.launch {
            withContext(Dispatchers.Main) {
                // Claim preview for this room
                if (!playbackOrchestrator.isRoomActive(room) && !feed.isRoomPreviewReady(room)) {
                    if (playbackOrchestrator.canClaimPreview(room)) {
                        playbackOrchestrator.claimPreview(room)
                    }
                }
            }
            val entered = withContext(ioDispatcher) {
                // A failed token refresh is swallowed, so the room enter is still attempted with
                // whatever token is held.
                runCatching { SdkRuntime.authService.ensureValidAccessToken() }
                // A null result ends this coroutine with an exception, so the cleanup for non-zero
                // codes below is skipped.
                enterRoomApiStatic(room)
                    ?: throw IllegalStateException("enter room failed")
            }
            // This runs when imCoordinator invokes it, so visibility and RTC state are read at
            // that moment, not now.
            val upgraded: suspend () -> Boolean = {
                if (SdkRuntime.rtc.currentRoomId != room.roomId && playbackOrchestrator.holdsRoom(room)) {
                    playbackOrchestrator.claimPreview(room)
                }
                playbackOrchestrator.promoteRoom(
                    entered,
                    isTargetVisible(
                        allowSubscribe = allowSubscribe,
                        roomId = room.roomId,
                        rtcCurrentRoomId = SdkRuntime.rtc.currentRoomId,
                        rtcJoined = SdkRuntime.rtc.isJoined,
                        storeHoldsRoom = playbackOrchestrator.holdsRoom(room),
                        selectedRoomHint = feed.isRoomCurrent(room),
                    ),
                )
            }
            val code = imCoordinator.enterRoom(entered, imIntentTicket, keepVideo, upgraded)
            // Only code 0 takes the success path; every other code stops the preview and drops all
            // claims.
            if (code == 0) {
                withContext(Dispatchers.Main) {
                    feed.resyncVideoAfterEnter(room)
                }
                return@launch
            }
            withContext(Dispatchers.Main) {
                PlaybackPerfTracker.recordRoomClosed("rtc_stop", room.roomId, code)
                playbackOrchestrator.stopPreview()
                playbackOrchestrator.clearClaims()
                // Only 6002 marks the room closed in the feed.
                if (code == 6002) { feed.markRoomClosed(room.roomId) }
                // Stay on the closed room.
                val currentRoom = feed.getCurrentRoom()
                // The failed room is reselected if needed and scrolling is re-enabled so the user
                // can move on.
                if (currentRoom?.roomId != room.roomId) { feed.selectRoom(room.roomId) }
                feed.setScrollEnabled(true)
            }
            withContext(Dispatchers.Main) {
                // The next-room check is only recorded; no navigation happens here.
                val nextRoom = feed.roomAtOffset(1)
                PlaybackPerfTracker.recordKickDecision(
                    if (nextRoom != null) "kick_skip_next" else "kick_stay_last",
                    room.roomId,
                    code,
                    "next=${nextRoom?.roomId.orEmpty()}",
                )
            }
        }
    }

    private companion object {
        const val TAG = "LiveRoomCoord"
    }
}
