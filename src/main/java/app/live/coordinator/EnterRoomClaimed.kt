/*
 * Enters a feed room for the coordinator, guarded by an enter generation. It first claims render
 * focus on Main. If primary playback already renders the target, it takes a session-only path.
 * Otherwise it stops IM and playback as needed, fetches an enter session on IO, sets up RTC and IM
 * in parallel, resyncs video on Main and activates the room. After each suspension it checks
 * isCurrentGeneration and quietly returns once this enter is no longer current. Failures other
 * than cancellation put the coordinator into ROOM/ERROR state, release the SDK room and notify the
 * callbacks, with extra room-closed and kick handling for two specific codes.
 */
package app.live.coordinator

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.feed.LiveFeedRoom
import live.feed.PlaybackPerfTracker.INSTANCE as PlaybackPerfTracker
import logging.LiveLogger
import sdk.runtime.SdkRuntime

// The tracker's room-switch line under the names the enter records it with.
private fun live.feed.PlaybackPerfTracker.recordCoordEvent(
    phase: String, index: Int, roomId: String, sessionRoomId: String, rtcRoomId: String, enterGen: Int, roomList: String, detail: String
) = recordRoomSwitch(phase, index, roomId, "", sessionRoomId, rtcRoomId, enterGen, roomList, detail)

/**
 * Each stale check compares against this gen and room id, so once they stop being current this
 * call ends at its next check without touching state.
 */
internal suspend fun LiveRoomCoordinator.enterRoomClaimed(
    room: LiveFeedRoom,
    switch: Boolean,
    allowInPlace: Boolean,
    gen: Int,
    ticket: SdkRuntime.ImRoomIntentTicket
) {
    LiveLogger.infoTagged(
        TAG,
        "enterRoom room=${room.roomId} switch=$switch allowInPlace=$allowInPlace mode=${currentMode()} gen=$gen"
    )
    PlaybackPerfTracker.recordCoordEvent(
        "coord_enter_start",
        feed.clampedIndex,
        room.roomId,
        sessionRoomId = session?.roomId.orEmpty(),
        rtcRoomId = SdkRuntime.rtcEngine.primaryRoomId.orEmpty(),
        enterGen = gen,
        roomList = PlaybackPerfTracker.formatRoomList(feed.roomIds, feed.clampedIndex),
        detail = "switch=$switch allowInPlace=$allowInPlace"
    )

    // 先在主线程抢主渲染焦点
    withContext(Dispatchers.Main) {
        player.claimRoomFocus(room)
    }

    // 同房承接：主直播流已在本房 → 跳过 stopImSession/stopPlayback，只走 session-only 进房。必须在 stopImSession/stopPlayback 之前判定。
    val preTarget = room.roomId
    // This value is read once, before onExitFeed and any teardown, so the session-only branch
    // depends only on the render state at this moment.
    val primaryReadyOnTarget = player.isPrimaryRendering(room)
    feed.reportPlayEvent(
        "coord_enter_pre",
        preTarget,
        session?.roomId.orEmpty(),
        "switch=$switch primaryReadyOnTarget=$primaryReadyOnTarget allowInPlace=$allowInPlace gen=$gen"
    )
    onExitFeed?.invoke()
    // onSwitch(true) fires here only for non-switch enters, while the failure path fires it again
    // whatever the switch value is.
    if (!switch) {
        onSwitch?.invoke(true)
    }
    try {
        // RTC 引擎已在本房且主流已就绪
        val inPlace = SdkRuntime.rtcEngine.primaryRoomId == room.roomId && SdkRuntime.rtcEngine.isHostActiveNow
        if (primaryReadyOnTarget) {
            feed.reportPlayEvent(
                "coord_session_only",
                preTarget,
                session?.roomId.orEmpty(),
                "switch=$switch primaryVideo=${player.isRoomJoined(room.roomId)}"
            )
            PlaybackPerfTracker.recordCoordSessionOnly(preTarget, switch)
            // The session-only path skips the generation checks, activateRoom and the success
            // records below, but its exceptions still reach the catch block.
            enterRoomSessionOnly(room, gen, switch, ticket)
            return
        }

        // 仅切房或已处于房间模式时才停流
        if (switch || currentMode() == CoordinatorMode.ROOM) {
            stopImSession()
            // A newer enter may have begun during stopImSession; return before stopping playback it
            // may own.
            if (!isCurrentGeneration(gen, room.roomId)) {
                logStaleEnter(gen, room.roomId, "before_stop")
                return
            }
            // Playback is kept when the RTC engine already hosts this room with an active host, or
            // when the player is already active on it.
            if (!inPlace && !player.isRoomActive(room)) {
                player.stopPlayback()
            }
        }
        PlaybackPerfTracker.recordRoomClosedStart(room.roomId)
        val s = withContext(Dispatchers.IO) { fetchEnterSession(room) }
        // The fetch can wait on the network, so this check catches an enter that went stale during
        // it.
        if (!isCurrentGeneration(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "after_fetch")
            return
        }
        // 并行建立 RTC 与 IM
        val ok = runRtcAndImParallel(
            s,
            gen,
            room.roomId,
            ticket,
            upgrade = {
                applyEnterStateBeforeIm(room, s, allowInPlace)
            }
        ) ?: return
        // A null result from runRtcAndImParallel has already returned above; this guards the resume
        // after RTC/IM setup.
        if (!isCurrentGeneration(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "before_apply")
            return
        }
        withContext(Dispatchers.Main) {
            feed.resyncVideoAfterEnter(room)
        }
        // The resync suspends too, so the generation is checked again before the room is
        // activated.
        if (!isCurrentGeneration(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "before_apply_resync")
            return
        }
        // handedToEngine is sampled now, after RTC setup and the resync.
        activateRoom(room, s, switch, streamingAtEnter = ok, handedToEngine = player.isRoomJoined(room.roomId))
        feed.reportPlayEvent("coord_enter_ok", room.roomId, s.roomId, "switch=$switch upgradedInPlace=$ok")
        PlaybackPerfTracker.recordCoordEnter(s.roomId, switch, ok)
        PlaybackPerfTracker.recordCoordEvent(
            "coord_enter_ok",
            feed.clampedIndex,
            room.roomId,
            sessionRoomId = s.roomId,
            rtcRoomId = SdkRuntime.rtcEngine.primaryRoomId.orEmpty(),
            enterGen = gen,
            roomList = PlaybackPerfTracker.formatRoomList(feed.roomIds, feed.clampedIndex),
            detail = "switch=$switch upgradedInPlace=$ok im=${s.imChannel}"
        )
        LiveLogger.infoTagged(TAG, "ROOM ready room=${s.roomId} switch=$switch upgradedInPlace=$ok gen=$gen")
    } catch (e: Throwable) {
        // Cancellation is rethrown so it never turns into ERROR state.
        if (e is CancellationException) throw e
        LiveLogger.error(TAG, "enterRoom failed switch=$switch", e)
        // A stale failure leaves all state alone, so the current enter's state is not overwritten.
        if (!isCurrentGeneration(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "failure")
            return
        }
        SdkRuntime.releaseRoom(room.roomId)
        enterContext = null
        // The failed room is still stored as the current room in ROOM mode, with a cleared session
        // and context.
        this.room = room
        mode = CoordinatorMode.ROOM
        phase = CoordinatorPhase.ERROR
        // On failure errorMessage carries the error message, with a fixed fallback when the
        // exception has none.
        errorMessage = e.message ?: "enter failed"
        session = null
        onSwitch?.invoke(true)
        // Any other exception yields -1, which matches neither code below but is still passed to
        // onStateChange.
        val code = if (e is LiveStateException) e.code else -1
        // For either code, roomClosed runs on Main after focus is reclaimed, whatever the switch
        // value is.
        if (code == 6002 || code == 6018) {
            val msg = errorMessage.orEmpty()
            PlaybackPerfTracker.recordRoomClosed("enter_post_fail", room.roomId, code, "msg=$msg switch=$switch")
            withContext(Dispatchers.Main) {
                player.claimRoomFocus(room)
                roomClosed(room, code)
            }
        }
        notifyRoomListener()
        PlaybackPerfTracker.recordRoomClosed("native_notify_h5", room.roomId, code, "host=${room.hostName} switch=$switch")
        onStateChange?.invoke(room, errorMessage ?: "enter failed", code, switch)
        onEnterFailed?.invoke(errorMessage ?: "enter failed")
        // 仅用户主动切房（switch=true）时处理 6018 踢房
        if (code == 6018 && switch) {
            withContext(Dispatchers.Main) {
                player.claimRoomFocus(room)
                roomKick(room, code)
            }
        }
    }
}
