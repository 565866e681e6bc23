/*
 * Coordinates moving between a scrolling live-feed preview and a joined live room. Every enter
 * path (enterRoom, enterRoomFromPool, onPagerSettled, enterCurrentFeedRoom) passes canStartEnter
 * and reaches startEnterRoom, except enterRoomById, which relies on enterRoomFromPool having
 * checked. startEnterRoom bumps an atomic generation, cancels the previous enter job and launches
 * a new one on the SDK IO scope. The suspended enter steps check their captured generation after
 * each suspension and stop when a newer enter or a reset has moved it on. activateRoom sets
 * ROOM/LIVE_ROOM, stores the room and session and fires the listeners, while resetToFeed and
 * exitToFeed bump the generation to invalidate work still in flight.
 */
package app.live.coordinator

import logging.LiveLogger
import app.live.LivePlayer
import live.feed.FeedSourceContext
import live.feed.LiveFeedRoom
import live.feed.PlaybackPerfTracker.INSTANCE as PlaybackPerfTracker
import sdk.runtime.SdkRuntime
import sdk.runtime.SdkRuntime.ImRoomIntentTicket
import com.zb.live.sdk.feed.LiveFeedController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.Volatile

/**
 * Log tag used by enterRoomById; the other log calls in this class pass the same literal directly.
 */
internal const val TAG = "LiveRoomCoord"

// The tracker under the names and parameters the coordinator records with.
private fun live.feed.PlaybackPerfTracker.recordCoordStage(
    phase: String, index: Int, roomId: String, sessionRoomId: String = "", activeChannel: String = "",
    generation: Int = -1, feedWindow: String = "", detail: String = ""
) = recordRoomSwitch(phase, index, roomId, "", sessionRoomId, activeChannel, generation, feedWindow, detail)
/**
 * Delegates to the tracker's formatRoomList to build the feedWindow log field from the pager's
 * room list and index.
 */
private fun live.feed.PlaybackPerfTracker.describeFeedWindow(roomIds: List<String>, index: Int) = formatRoomList(roomIds, index)
// The tracker's parallel-start line carries the room only.
private fun live.feed.PlaybackPerfTracker.recordCoordParallelStart(stage: String, roomId: String, detail: String) = recordCoordParallelStart(roomId)
/**
 * Forwards to recordCoordEnter; enterRoomSessionOnly always passes true for upgradedInPlace.
 */
private fun live.feed.PlaybackPerfTracker.recordRoomReady(roomId: String, switching: Boolean, upgradedInPlace: Boolean) = recordCoordEnter(roomId, switching, upgradedInPlace)
/**
 * Enter failures and kick decisions both end in the tracker's closed-room record, and only the
 * phase string tells them apart.
 */
private fun live.feed.PlaybackPerfTracker.recordEnterFailure(phase: String, roomId: String, code: Int, extra: String) = recordRoomClosed(phase, roomId, code, extra)
private fun live.feed.PlaybackPerfTracker.recordKickDecision(phase: String, roomId: String, code: Int, extra: String) = recordRoomClosed(phase, roomId, code, extra)
/**
 * Three-argument form with an empty extra field, used by roomClosed.
 */
private fun live.feed.PlaybackPerfTracker.recordRoomClosed(phase: String, roomId: String, code: Int) = recordRoomClosed(phase, roomId, code, "")

/**
 * 直播房间协调器。
 *
 * 状态机：[CoordinatorMode.FEED] ↔ [CoordinatorMode.ROOM]
 *
 * 管理：进房会话、拉流交接、IM 接入与 Feed 预览之间的切换。
 */
internal class LiveRoomCoordinator(
    internal val feed: LiveFeedController,
    internal val player: LivePlayer
) {
    var onEnteringRoomFeed: (() -> Unit)? = null
    // canStartEnter fires this from a coroutine on the SDK IO scope, so a listener cannot assume
    // it runs on the main thread.
    var onEnterFailed: ((String) -> Unit)? = null
    // activateRoom fires this for switching enters and onEnter otherwise, so each activation fires
    // exactly one of the two.
    private var onEnterRoom: ((LiveFeedRoom, LiveEnterSession) -> Unit)? = null
    // Fed by notifyRoomListener, which activateRoom calls before the enter callbacks, so the
    // snapshot already shows ROOM/LIVE_ROOM.
    private var onRoomSnapshot: ((LiveContainerSnapshot) -> Unit)? = null
    // Receives !handedToEngine from notifyStreamSwitch, and false when onPagerSettled lands on the
    // room already held.
    var onSwitch: ((Boolean) -> Unit)? = null
    private var onEnter: ((LiveFeedRoom, LiveEnterSession) -> Unit)? = null
    var onExitFeed: (() -> Unit)? = null
    var onStateChange: ((LiveFeedRoom, String, Int, Boolean) -> Unit)? = null

    // Written from IO coroutines and read from Main and pager callbacks; @Volatile gives
    // visibility only, so isRoomActive reads each field separately.
    @Volatile
    var mode: CoordinatorMode = CoordinatorMode.FEED
        internal set

    // ERROR empties the snapshot's abilities and lets onPagerSettled re-enter the same room.
    @Volatile
    var phase: CoordinatorPhase = CoordinatorPhase.FEED_PREVIEW
        internal set

    // Set by activateRoom and cleared by resetToFeed; snapshot prefers its roomId over the stored
    // room and then the pager's room.
    @Volatile
    var session: LiveEnterSession? = null
        internal set

    @Volatile
    var room: LiveFeedRoom? = null
        internal set

    // Set inside the enter job when it starts, and set again by activateRoom.
    @Volatile
    var streaming: Boolean = false
        internal set

    // Only one enter job is tracked; startEnterRoom cancels the previous one before it launches
    // the next.
    private var enterJob: Job? = null
    // Holds the 150 ms debounce from onPagerSettled; each new settle, resetToFeed and exitToFeed
    // cancel it.
    private var pagerSettleJob: Job? = null
    @Volatile
    var errorMessage: String? = null
        internal set
    @Volatile
    var enterContext: SdkRuntime.ImRoomIntentTicket? = null
        internal set
    // Incremented by startEnterRoom, resetToFeed and exitToFeed. Example: the enter for A captures
    // 5, a swipe starts B with 6, and when A's fetch returns isCurrentGeneration(5, A) is false,
    // so A is dropped.
    private val generation = AtomicInteger(0)

    // onEnter and onEnterRoom are private, so listeners are attached only through these setters.
    fun setOnEnter(listener: ((LiveFeedRoom, LiveEnterSession) -> Unit)?) {
        onEnter = listener
    }

    fun setOnEnterRoom(listener: ((LiveFeedRoom, LiveEnterSession) -> Unit)?) {
        onEnterRoom = listener
    }

    fun setOnRoomSnapshot(listener: ((LiveContainerSnapshot) -> Unit)?) {
        onRoomSnapshot = listener
    }

    /** 当前协调器状态快照 */
    fun snapshot(): LiveContainerSnapshot =
        LiveContainerSnapshot(
            mode = mode,
            phase = phase,
            roomId = session?.roomId ?: room?.roomId ?: feed.currentRoom?.roomId.orEmpty(),
            playing = SdkRuntime.rtcEngine.isJoined(),
            allowedAbilities = if (mode == CoordinatorMode.ROOM && phase != CoordinatorPhase.ERROR) {
                // Abilities are ALL only in ROOM with a phase other than ERROR; FEED mode or an
                // ERROR phase yields NONE.
                LiveRoomCapabilities.ALL
            } else {
                LiveRoomCapabilities.NONE
            },
            session = session,
            streaming = streaming,
            errorMessage = errorMessage,
            generation = generation.get(),
            feedType = feed.currentFeedType().code
        )

    // Builds a new snapshot on each call, and the listener runs on the caller's thread.
    internal fun notifyRoomListener() {
        onRoomSnapshot?.invoke(snapshot())
    }

    // Gate run by enterRoom and enterRoomFromPool. It fails when seamlessEnter is off, reporting
    // through onEnterFailed asynchronously, and fails for a non-switching enter into the room that
    // is already fully active.
    fun canStartEnter(roomId: String, switching: Boolean): Boolean {
        if (!SdkRuntime.liveConfig.seamlessEnter) {
            SdkRuntime.ioScope.launch { onEnterFailed?.invoke("seamlessEnter disabled") }
            return false
        }
        // Example: enterRoom(A) while LIVE_ROOM in A with a session returns false; the same call
        // with switching = true passes and starts a new generation.
        if (!switching && isRoomActive(roomId)) {
            LiveLogger.infoTagged("LiveRoomCoord", "enterRoom ignored — already in room=$roomId")
            PlaybackPerfTracker.recordEnterRoom("already_in_room", roomId)
            return false
        }
        return true
    }

    // All four must hold. An ERROR phase on the same room counts as not active, so a retry gets
    // through.
    private fun isRoomActive(roomId: String): Boolean =
        mode == CoordinatorMode.ROOM && room?.roomId == roomId && session != null && phase == CoordinatorPhase.LIVE_ROOM

    // False when the generation has moved on, or when the pager shows some other room. A null
    // pager room counts as still current, so an enter survives while the pager is empty.
    internal fun isCurrentGeneration(gen: Int, roomId: String): Boolean {
        if (gen != generation.get()) return false
        val currentRoomId = feed.currentRoom?.roomId
        return currentRoomId == null || currentRoomId == roomId
    }

    // The stage string labels which checkpoint dropped the enter; the same text goes to the log
    // and to both tracker records.
    internal fun logStaleEnter(gen: Int, roomId: String, stage: String) {
        LiveLogger.infoTagged(
            "LiveRoomCoord",
            "drop stale enter gen=$gen room=$roomId stage=$stage pager=${feed.currentRoom?.roomId}"
        )
        PlaybackPerfTracker.recordEnterRoom(stage, roomId)
        PlaybackPerfTracker.recordCoordStage(
            "coord_enter_stale",
            feed.currentIndex,
            roomId,
            sessionRoomId = session?.roomId.orEmpty(),
            activeChannel = SdkRuntime.rtcEngine.rtcChannelId().orEmpty(),
            generation = gen,
            feedWindow = PlaybackPerfTracker.describeFeedWindow(feed.roomList, feed.currentIndex),
            detail = "stage=$stage pager=${feed.currentRoom?.roomId.orEmpty()}"
        )
    }

    /** Pager 停稳后处理目标直播间；进房由 [enterRoom] 负责 */
    fun onPagerSettled(room: LiveFeedRoom) {
        // Settles steer enters only after a room has been entered; in FEED mode they are ignored.
        if (mode != CoordinatorMode.ROOM) return
        val feedIndex = feed.currentIndex
        PlaybackPerfTracker.recordCoordStage(
            "coord_pager_settled",
            feedIndex,
            room.roomId,
            sessionRoomId = session?.roomId.orEmpty(),
            activeChannel = SdkRuntime.rtcEngine.rtcChannelId().orEmpty(),
            feedWindow = PlaybackPerfTracker.describeFeedWindow(feed.roomList, feedIndex),
            detail = "last=${this.room?.roomId.orEmpty()} streamSettled=${feed.isRoomPreviewReady(room)} primaryReady=${player.isPrimaryRendering(room)}"
        )
        feed.reportPlayEvent(
            "coord_pager_settled",
            room.roomId,
            session?.roomId.orEmpty(),
            "streamSettled=${feed.isRoomPreviewReady(room)} primaryReadyOnTarget=${player.isPrimaryRendering(room)} " +
                "last=${this.room?.roomId.orEmpty()}"
        )
        // Computed by RoomTargetKt.isTargetOnly from the last room, the settled room, the ERROR
        // flag and the ticket's businessRoomId; when true, a settle on the same room still
        // re-enters.
        val allowSameRoomRestore = RoomTargetKt.isTargetOnly(
            this.room?.roomId,
            room.roomId,
            phase == CoordinatorPhase.ERROR,
            enterContext?.businessRoomId
        )
        val sameRoom = this.room?.roomId == room.roomId
        // Re-enter when the pager landed on another room, the current room is in ERROR, or a
        // same-room restore is allowed.
        if (!sameRoom || phase == CoordinatorPhase.ERROR || allowSameRoomRestore) {
            if (allowSameRoomRestore) {
                LiveLogger.infoTagged("LiveRoomCoord", "same-room settle restoring IM room=${room.roomId}")
            }
            // A pending debounce belongs to an earlier settle and is superseded by this one.
            pagerSettleJob?.cancel()
            // With neither a ready preview nor primary rendering there is no picture to keep. The
            // enter is then debounced and started with streaming = false; otherwise it starts at
            // once with streaming = true.
            if (!feed.isRoomPreviewReady(room) && !player.isPrimaryRendering(room)) {
                PlaybackPerfTracker.recordCoordParallelStart(
                    "pager_settled_no_stream",
                    room.roomId,
                    detail = "hasCred=${room.hasCredentials} last=${this.room?.roomId.orEmpty()}"
                )
                // 无预览流时防抖 150ms，Pager 未再移动才进房
                pagerSettleJob = SdkRuntime.ioScope.launch {
                    delay(150L)
                    // Re-checked after the delay: if the pager shows another room, this settle is
                    // dropped without entering.
                    if (feed.currentRoom?.roomId != room.roomId) {
                        PlaybackPerfTracker.recordEnterRoom("pager_moved", room.roomId)
                        LiveLogger.infoTagged(
                            "LiveRoomCoord",
                            "drop debounced settle room=${room.roomId} pager moved"
                        )
                        return@launch
                    }
                    PlaybackPerfTracker.recordCoordParallelStart(
                        "debounced_enter",
                        room.roomId,
                        detail = "hasCred=${room.hasCredentials} debounceMs=150"
                    )
                    // Still passes canStartEnter, and startEnterRoom bumps the generation, which
                    // invalidates any older enter.
                    enterRoom(room, switching = true, streaming = false)
                }
                return
            }
            enterRoom(room, switching = true)
        } else {
            // Same room, no error and no restore: no new enter, only the switch notification.
            onSwitch?.invoke(false)
        }
    }

    // Ignored in FEED mode. The value goes to scrollByOffset on Main, so it is used as an offset.
    fun setFeedIndex(index: Int) {
        if (mode != CoordinatorMode.ROOM) return
        SdkRuntime.ioScope.launch(Dispatchers.Main) {
            feed.scrollByOffset(index)
        }
    }

    // Runs on Main in any mode.
    fun restoreRecommendFeed() {
        SdkRuntime.ioScope.launch(Dispatchers.Main) {
            feed.restoreRecommendNavDefault()
        }
    }

    // The pager's room is read inside the coroutine, so the target is whatever is current when it
    // runs.
    fun enterCurrentFeedRoom() {
        SdkRuntime.ioScope.launch {
            val target = feed.currentRoom
            if (target == null) {
                onEnterFailed?.invoke("no current feed room")
                return@launch
            }
            // Checked here to log and skip quietly; enterRoom's canStartEnter would repeat the
            // same check.
            if (isRoomActive(target.roomId)) {
                LiveLogger.infoTagged("LiveRoomCoord", "enterCurrentFeedRoom ignored — already in ${target.roomId}")
                return@launch
            }
            enterRoom(target)
        }
    }

    // The ticket is requested only after the gate passes and is taken synchronously before the
    // enter job launches.
    fun enterRoom(room: LiveFeedRoom, switching: Boolean = false, streaming: Boolean = true) {
        if (!canStartEnter(room.roomId, switching)) return
        startEnterRoom(room, switching, streaming, SdkRuntime.joinRoom(room.roomId))
    }

    /** 以给定房间池重建 Feed 后进入目标房间 */
    fun enterRoomFromPool(
        roomId: String,
        feedContext: FeedSourceContext?,
        rooms: List<LiveFeedRoom>?,
        feedIndex: Int,
        switching: Boolean
    ) {
        // The gate's switching flag comes from the current mode; the switching parameter is
        // forwarded to enterRoomById as hasMore.
        if (!canStartEnter(roomId, switching = mode == CoordinatorMode.ROOM)) return
        // Taken on the calling thread, before the coroutine that applies the pool.
        val enterIntent = SdkRuntime.joinRoom(roomId)
        SdkRuntime.ioScope.launch {
            enterRoomById(feedContext, rooms, roomId, enterIntent, feedIndex, switching)
        }
    }

    /**
     * Enters a room by id, applying the room pool first when a context and a non-empty pool are given.
     */
    private suspend fun enterRoomById(
        ctx: FeedSourceContext?,
        poolRooms: List<LiveFeedRoom>?,
        roomId: String,
        ticket: ImRoomIntentTicket,
        page: Int,
        hasMore: Boolean,
    ) {
        // An empty pool counts as no pool, and the feed is then left unchanged.
        val safePoolRooms = poolRooms?.takeIf { it.isNotEmpty() }
        if (ctx != null && safePoolRooms != null) {
            // The pager is shown and rebuilt on Main before the target room is looked up.
            withContext(Dispatchers.Main) {
                feed.showPager()
                feed.applyRoomPool(safePoolRooms, roomId, ctx, true, page, hasMore)
            }
        }
        // Target is the pool entry with this id, else the pager's current room; if neither exists
        // the call ends with no enter and no callback.
        val room = poolRooms?.firstOrNull { it.roomId == roomId } ?: feed.currentRoom ?: return
        feed.recordPlayEvent(
            "pool_enter_by_id",
            roomId,
            detail = "ctx=${ctx?.key.orEmpty()} pool=${poolRooms?.size ?: 0} mode=$mode isSwitch=${mode == CoordinatorMode.ROOM} settled=${feed.isRoomPreviewReady(room)}",
        )
        LiveLogger.info(TAG, "enterRoomById roomId=$roomId mode=$mode pool=${poolRooms?.size} settled=${feed.isRoomPreviewReady(room)}")
        // Keep the video when RTC is already in this room, the player holds it, or it is the current room
        val rtcInRoom = SdkRuntime.rtc.primaryRoomId == roomId && SdkRuntime.rtc.isJoined
        val storeHasRoom = player.isRoomActive(room)
        // Example: RTC is joined on another room but the player holds this one, so rtcInRoom is
        // false, storeHasRoom is true and keepVideo is true.
        val keepVideo = rtcInRoom || storeHasRoom || feed.isRoomCurrent(room)
        // Switching is derived from the mode; no gate runs here, so callers must have passed
        // canStartEnter.
        startEnterRoom(room, mode == CoordinatorMode.ROOM, keepVideo, ticket)
    }

    // Only swaps the pool on Main: no enter and no change of generation.
    fun applyFeedPool(
        roomId: String,
        feedContext: FeedSourceContext,
        rooms: List<LiveFeedRoom>,
        feedIndex: Int,
        switching: Boolean
    ) {
        SdkRuntime.ioScope.launch(Dispatchers.Main) {
            feed.applyRoomPool(rooms, roomId, feedContext, true, feedIndex, switching)
        }
    }

    fun currentMode(): CoordinatorMode = mode

    /** 回到 Feed 预览状态并释放当前房间 */
    fun resetToFeed() {
        // Leaves the stored room, else the pager's room, else an empty id. The state change
        // happens synchronously on the calling thread.
        SdkRuntime.leaveRoom(room?.roomId ?: feed.currentRoom?.roomId.orEmpty())
        enterContext = null
        // Bumping the generation makes an enter that is already mid-way fail its next check even
        // before its cancellation takes effect.
        generation.incrementAndGet()
        enterJob?.cancel()
        enterJob = null
        pagerSettleJob?.cancel()
        pagerSettleJob = null
        // IM quit errors are swallowed inside stopImSession.
        stopImSession()
        mode = CoordinatorMode.FEED
        phase = CoordinatorPhase.FEED_PREVIEW
        session = null
        errorMessage = null
    }

    // A no-op in FEED mode. Unlike resetToFeed, it does not set mode, phase or session itself; it
    // posts returnToFeedPreview to Main with both flags.
    fun exitToFeed(keepPlayback: Boolean, roomClosed: Boolean) {
        if (mode == CoordinatorMode.FEED) {
            LiveLogger.infoTagged("LiveRoomCoord", "exitToFeed ignored — already FEED")
            return
        }
        SdkRuntime.leaveRoom(room?.roomId ?: feed.currentRoom?.roomId.orEmpty())
        enterContext = null
        generation.incrementAndGet()
        enterJob?.cancel()
        pagerSettleJob?.cancel()
        SdkRuntime.ioScope.launch(Dispatchers.Main) {
            returnToFeedPreview(markRoomClosed = roomClosed, keepPlayback = keepPlayback)
        }
    }

    // The order is fixed: store the ticket, bump the generation, cancel the old job, clear the
    // error, then launch the new job with the captured generation.
    private fun startEnterRoom(
        room: LiveFeedRoom,
        switching: Boolean,
        streamingAtEnter: Boolean,
        enterIntent: SdkRuntime.ImRoomIntentTicket
    ) {
        enterContext = enterIntent
        val gen = generation.incrementAndGet()
        enterJob?.cancel()
        errorMessage = null
        enterJob = SdkRuntime.ioScope.launch {
            // streaming changes only once the new job starts running, not when startEnterRoom
            // returns.
            streaming = streamingAtEnter
            enterRoomClaimed(room, switching, streamingAtEnter, gen, enterIntent)
        }
    }

    /**
     * 进房：拉取 session → 执行进房流程 → 主线程同步 → 激活房间。每步前校验进房代次。
     */
    internal suspend fun enterRoomSessionOnly(
        room: LiveFeedRoom,
        gen: Int,
        switching: Boolean,
        enterIntent: SdkRuntime.ImRoomIntentTicket?
    ) {
        LiveLogger.infoTagged("LiveRoomCoord", "enterRoom sessionOnly room=${room.roomId} switch=$switching gen=$gen")
        // Sampled before any suspension; it is read again later, so a stream that starts during
        // the fetch still counts.
        val streamingAtEnter = player.isPrimaryRendering(room)
        // Quits any previous IM room before fetching the new session.
        stopImSession()
        val canStart = isCurrentGeneration(gen, room.roomId)
        if (!canStart) {
            logStaleEnter(gen, room.roomId, "session_only_before_fetch")
            return
        }
        // A failed token refresh is ignored, and the enter request goes ahead with whatever token
        // is held.
        val session = withContext(Dispatchers.IO) {
            runCatching { SdkRuntime.authService.ensureValidAccessToken() }
            // A non-zero code throws LiveStateException and a missing data object throws
            // IllegalStateException. Both propagate to enterRoomClaimed, which reports the failure
            // through onEnterFailed.
            enterRoomApi(room) ?: throw IllegalStateException("enter room failed")
        }
        if (!isCurrentGeneration(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_after_fetch")
            return
        }
        // Null means stale before IM started and ends the enter. Otherwise the IM join runs
        // alongside renewEnterTokenOrSkip, and coroutineScope waits for both.
        renewEnterTokenIfNeeded(session, gen, room.roomId, enterIntent) {
            renewEnterTokenOrSkip(streamingAtEnter || player.isPrimaryRendering(room), room, session)
        } ?: return
        if (!isCurrentGeneration(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_before_apply")
            return
        }
        // Pager selection and fetchSessionOnly run on Main.
        withContext(Dispatchers.Main) {
            if (feed.currentRoom?.roomId != room.roomId) {
                feed.selectRoom(room.roomId)
            }
            fetchSessionOnly(room)
        }
        if (!isCurrentGeneration(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_resync")
            return
        }
        // streamingAtEnter is passed as true here, while handedToEngine is read fresh from the
        // player.
        activateRoom(room, session, switching, true, player.isPrimaryRendering(room))
        feed.recordPlayEvent(
            stage = "coord_session_only_ok",
            requestedRoomId = room.roomId,
            sessionRoomId = session.roomId,
            detail = "switch=$switching streamingAtEnter=$streamingAtEnter"
        )
        PlaybackPerfTracker.recordRoomReady(session.roomId, switching, true)
        LiveLogger.infoTagged("LiveRoomCoord", "ROOM sessionOnly ready room=${session.roomId} switch=$switching gen=$gen")
    }

    /** 并行接入 IM 并执行 [awaitStream]；代次已过期时返回 null */
    private suspend fun renewEnterTokenIfNeeded(
        session: LiveEnterSession,
        gen: Int,
        roomId: String,
        enterIntent: SdkRuntime.ImRoomIntentTicket?,
        awaitStream: suspend () -> Boolean
    ): Boolean? = coroutineScope {
        // Checked before launching, so a stale enter never starts an IM join.
        if (!isCurrentGeneration(gen, roomId)) return@coroutineScope null
        // Launched as a child of this scope: a failure in joinIm cancels awaitStream and
        // propagates, unlike the detached join in runRtcAndImParallel.
        launch { joinIm(session, gen, roomId, enterIntent) }
        awaitStream()
    }

    // The IM join is detached on the SDK IO scope, so it is neither awaited nor cancelled with
    // this scope. The RTC upgrade is awaited, and the result is null when stale afterwards, else
    // the upgrade result.
    suspend fun runRtcAndImParallel(
        session: LiveEnterSession,
        generation: Int,
        roomId: String,
        ticket: SdkRuntime.ImRoomIntentTicket,
        upgrade: suspend () -> Boolean,
    ): Boolean? = coroutineScope {
        PlaybackPerfTracker.recordCoordParallelStart(session.roomId)
        // IM join runs detached on the SDK IO scope; a failure is only logged.
        sdk.runtime.SdkRuntime.ioScope.launch(Dispatchers.IO) {
            try {
                joinIm(session, generation, roomId, ticket)
            } catch (t: Throwable) {
                LiveLogger.warn("LiveRoomCoord", "joinIm failed room=${session.roomId}", t)
            }
        }
        // async followed at once by await: the upgrade runs on Default while this coroutine
        // suspends.
        val upgradeJob = async(Dispatchers.Default) { upgrade() }
        val rtcUpgraded = upgradeJob.await()
        PlaybackPerfTracker.recordCoordParallelRtcDone(session.roomId, rtcUpgraded)
        if (!isCurrentGeneration(generation, roomId)) {
            logStaleEnter(generation, roomId, "after_upgrade")
            return@coroutineScope null
        }
        rtcUpgraded
    }

    /** The enter request, after a token refresh. */
    internal suspend fun fetchEnterSession(room: LiveFeedRoom): LiveEnterSession {
        runCatching { SdkRuntime.authService.ensureValidAccessToken() }
        // A null result throws, and enterRoomClaimed reports it as a failed enter.
        return enterRoomApi(room)
            ?: throw IllegalStateException("enter room failed")
    }

    /**
     * The RTC upgrade run beside the IM join; true when the room was upgraded in place.
     */
    internal suspend fun applyEnterStateBeforeIm(room: LiveFeedRoom, entered: LiveEnterSession, allowSubscribe: Boolean): Boolean {
        // This runs when runRtcAndImParallel invokes it, so visibility and RTC state are read at
        // that moment, not at enter start.
        if (SdkRuntime.rtc.primaryRoomId != room.roomId && player.isRoomActive(room)) {
            // RTC's primary room differs but the player holds this room, so focus is claimed on
            // Main before the upgrade.
            withContext(Dispatchers.Main) { player.claimRoomFocus(room) }
        }
        // RoomVisibilityKt.isTargetVisible decides visibility; primaryRoomId and isJoined are read
        // again after any focus claim.
        return player.upgradeToRoom(
            entered,
            isTargetVisible(
                allowSubscribe = allowSubscribe,
                roomId = room.roomId,
                rtcCurrentRoomId = SdkRuntime.rtc.primaryRoomId,
                rtcJoined = SdkRuntime.rtc.isJoined,
                storeHoldsRoom = player.isRoomActive(room),
                selectedRoomHint = feed.isRoomCurrent(room),
            ),
        )
    }

    /** A failed enter stops the room's preview; runs on Main. */
    internal fun roomClosed(room: LiveFeedRoom, code: Int) {
        PlaybackPerfTracker.recordRoomClosed("rtc_stop", room.roomId, code)
        player.stopPlayback()
        // Only code 6002 marks the room closed in the feed; any other code just stops playback.
        if (code == 6002) { feed.markRoomClosed(room.roomId) }
        // Stay on the closed room.
        val currentRoom = feed.getCurrentRoom()
        // Reselects the failed room if the pager moved, then re-enables scrolling.
        if (currentRoom?.roomId != room.roomId) { feed.selectRoom(room.roomId) }
        feed.setScrollEnabled(true)
    }

    internal fun roomKick(room: LiveFeedRoom, code: Int) {
        // Only records whether a next room exists; the pager and playback are left as they are.
        val nextRoom = feed.roomAtOffset(1)
        PlaybackPerfTracker.recordKickDecision(
            if (nextRoom != null) "kick_skip_next" else "kick_stay_last",
            room.roomId,
            code,
            "next=${nextRoom?.roomId.orEmpty()}",
        )
    }

    // State fields are set first, then the pager selection and scroll, then the snapshot, then one
    // enter callback, then the stream handoff. Listeners therefore see ROOM/LIVE_ROOM.
    internal fun activateRoom(
        room: LiveFeedRoom,
        session: LiveEnterSession,
        switching: Boolean,
        streamingAtEnter: Boolean,
        handedToEngine: Boolean
    ) {
        this.streaming = streamingAtEnter
        this.room = room
        this.session = session
        mode = CoordinatorMode.ROOM
        phase = CoordinatorPhase.LIVE_ROOM
        errorMessage = null
        if (feed.currentRoom?.roomId != room.roomId) {
            feed.selectRoom(room.roomId)
        }
        feed.setScrollEnabled(true)
        notifyRoomListener()
        if (switching) {
            onEnterRoom?.invoke(room, session)
        } else {
            onEnter?.invoke(room, session)
        }
        notifyStreamSwitch(room, handedToEngine)
    }

    private suspend fun joinIm(
        session: LiveEnterSession,
        gen: Int,
        roomId: String,
        enterIntent: SdkRuntime.ImRoomIntentTicket?
    ) {
        // Without a ticket this returns before joining. tokenExpireAt is narrowed with Long.toInt,
        // which keeps only the low 32 bits, and the channel falls back to the room id when blank.
        val imConfigured = SdkRuntime.startImAfterRoomEnter(
            ticket = enterIntent ?: return,
            appKey = session.imAppKey,
            uid = session.imUserId,
            token = session.imToken,
            expireAt = session.tokenExpireAt.toInt(),
            desiredRoomId = session.imChannel.ifBlank { session.roomId },
            isStillCurrent = {
                isCurrentGeneration(gen, roomId)
            }
        )
        // false is only logged; no retry is scheduled here.
        if (!imConfigured) {
            LiveLogger.warn("LiveRoomCoord", "IM join pending — waiting for credentials room=${session.roomId}")
        }
    }

    // handedToEngine true hands the stream to the primary player and reports onSwitch(false);
    // false keeps the preview playing and reports onSwitch(true).
    private fun notifyStreamSwitch(room: LiveFeedRoom, handedToEngine: Boolean) {
        onSwitch?.invoke(!handedToEngine)
        if (handedToEngine) {
            feed.handOffToPrimary(room.roomId)
        } else {
            feed.keepPreviewPlaying(room.roomId)
        }
    }

    @Throws(LiveStateException::class)
    private fun enterRoomApi(room: LiveFeedRoom): LiveEnterSession? {
        val body = JSONObject()

        val result = SdkRuntime.authService.request("POST", "/room/api/v1/rooms/${room.roomId}/enter", body = body)
        val code = result.optInt("code", -1)
        if (code != 0) {
            val msg = result.optString("message").ifBlank { "enter failed code=$code" }
            if (code == 6002) {
                PlaybackPerfTracker.recordEnterFailure("enter_api_reject", room.roomId, code, "msg=$msg")
            }
            throw LiveStateException(code, msg)
        }
        val data = result.optJSONObject("data") ?: return null
        // An absent or non-positive room_id keeps the requested id; e.g. 0 keeps room.roomId and
        // 12345 becomes "12345".
        val roomId = data.optLong("room_id", 0L).let { id -> if (id > 0L) id.toString() else room.roomId }
        // RTC channel, token and uid fall back to the feed room's values when blank or absent.
        val rtcChannel = data.optString("rtc_channel").ifBlank { room.rtcChannel }
        val rtcToken = data.optString("rtc_token").ifBlank { room.rtcToken }
        val rtcUid = data.optInt("rtc_token_uid", room.rtcUid)
        // Uses rtc_host_uid when positive, else host_rtc_uid, which may itself read as 0.
        val hostRtcUid = data.optIntField("rtc_host_uid").let { hostUid ->
            if (hostUid > 0) hostUid else data.optIntField("host_rtc_uid")
        }
        // Tries im_group_id, then im_channel, then the resolved room id.
        val imChannel = data.optString("im_group_id").ifBlank {
            data.optString("im_channel").ifBlank {
                roomId
            }
        }
        // The nested im object is the last fallback for the app key, user id and token.
        val im = data.optJSONObject("im")
        val session = LiveEnterSession(
            roomId = roomId,
            sessionId = data.optLong("session_id", 0L),
            rtcChannel = rtcChannel,
            rtcToken = rtcToken,
            rtcUid = rtcUid,
            hostRtcUid = hostRtcUid,
            imChannel = imChannel,
            imAppKey = data.optString("im_app_key").ifBlank {
                // The order is im_app_key, appkey, app_key, im.appkey, im.app_key; the result is
                // empty if none is set.
                data.optString("appkey").ifBlank {
                    data.optString("app_key").ifBlank {
                        im?.optString("appkey").orEmpty().ifBlank {
                            im?.optString("app_key").orEmpty()
                        }
                    }
                }
            },
            imUserId = data.opt("im_user_id")?.toString().takeUnless { it == "null" }.orEmpty().ifBlank {
                data.opt("userId")?.toString().takeUnless { it == "null" }.orEmpty().ifBlank {
                    data.opt("user_id")?.toString().takeUnless { it == "null" }.orEmpty().ifBlank {
                        im?.opt("userId")?.toString().takeUnless { it == "null" }.orEmpty().ifBlank {
                            im?.opt("user_id")?.toString().takeUnless { it == "null" }.orEmpty()
                        }
                    }
                }
            },
            imToken = data.optString("im_token").ifBlank { im?.optString("token").orEmpty() },
            tokenExpireAt = data.optLong("token_expire_at", 0L),
            onlineCount = data.optInt("online_count", 0)
        )
        return session
    }

    // quitRoom failures are swallowed, and a null imService does nothing.
    internal fun stopImSession() {
        runCatching { SdkRuntime.imService?.quitRoom() }
    }

    companion object {
        // The session, the snapshot and the visibility check under the parameter names the coordinator passes.
        private fun LiveEnterSession(
            roomId: String, sessionId: Long, rtcChannel: String, rtcToken: String, rtcUid: Int, hostRtcUid: Int,
            imChannel: String, imAppKey: String, imUserId: String, imToken: String, tokenExpireAt: Long, onlineCount: Int
        ) = app.live.coordinator.LiveEnterSession(
            roomId, sessionId, rtcChannel, rtcToken, rtcUid, hostRtcUid, imChannel, imAppKey, imUserId, imToken, tokenExpireAt, onlineCount
        )

        private fun LiveContainerSnapshot(
            mode: CoordinatorMode, phase: CoordinatorPhase, roomId: String, playing: Boolean, allowedAbilities: LiveRoomCapabilities,
            session: LiveEnterSession?, streaming: Boolean, errorMessage: String?, generation: Int, feedType: String
        ) = app.live.coordinator.LiveContainerSnapshot(
            mode, phase, roomId, playing, allowedAbilities, session, streaming, errorMessage, generation, feedType
        )

        private fun isTargetVisible(
            allowSubscribe: Boolean, roomId: String, rtcCurrentRoomId: String?, rtcJoined: Boolean, storeHoldsRoom: Boolean, selectedRoomHint: Boolean
        ) = RoomVisibilityKt.isTargetVisible(allowSubscribe, roomId, rtcCurrentRoomId, rtcJoined, storeHoldsRoom, selectedRoomHint)

        /** 读取 Int 字段：Long、数字与字符串需落在 0..Int.MAX_VALUE，否则返回 0 */
        private fun JSONObject.optIntField(key: String): Int {
            // An absent key or a JSON null gives 0.
            if (!has(key) || isNull(key)) return 0
            val raw = opt(key) ?: return 0
            // Examples: 42 gives 42, 3000000000 gives 0, 7.9 gives 7 through toLong, "123" gives
            // 123, "12a" gives 0, and true gives 0.
            return when (raw) {
                is Int -> raw
                is Long -> if (raw in 0L..Int.MAX_VALUE.toLong()) raw.toInt() else 0
                is Number -> {
                    val l = raw.toLong()
                    if (l in 0L..Int.MAX_VALUE.toLong()) l.toInt() else 0
                }

                is String -> raw.toLongOrNull()?.let { l ->
                    if (l in 0L..Int.MAX_VALUE.toLong()) l.toInt() else null
                } ?: 0

                else -> 0
            }
        }
    }
}
