/*
 * Drives a vertical live-room pager by keeping the room list, the settled index and the feed
 * source in step with the pager and the player. Pager callbacks for settle, drag, tap, pull and
 * preload flow into settleRoomAt. It binds the center texture through StreamSettler, shows or
 * hides covers by stream readiness, then schedules neighbor cover prefetch, idle neighbor preload
 * and paging. Async work runs on SdkRuntime.ioScope and applies its result on Main only after
 * re-checking a request token, the feed type or a per-kind counter, so answers from an older tab
 * or refresh are dropped. Leaving the recommend feed for a pool saves the recommend list as a
 * backup, which restoreRecommendNav later puts back.
 */
package com.zb.live.sdk.feed

import android.os.Looper
import android.view.TextureView
import android.view.View
import app.live.coordinator.CoordinatorMode
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.feed.ComparisonKt.matches
import live.feed.CoverImageCache
import live.feed.CoverStyle
import live.feed.FeedSourceContext
import live.feed.FeedSourceContext.DISCOVER_FEED
import live.feed.FeedSourceContext.FOLLOWING
import live.feed.FeedSourceContext.FOLLOW_RECOMMEND
import live.feed.FeedSourceContext.RECOMMEND
import live.feed.LiveFeedRepo.INSTANCE as LiveFeedRepo
import live.feed.LiveFeedRoom
import live.feed.MaskPolicy
import live.feed.PagerLayoutHelper.INSTANCE as PagerLayoutHelper
import live.feed.PlaybackPerfTracker.INSTANCE as PlaybackPerfTracker
import live.feed.RecommendPage
import live.feed.RoomMerger.INSTANCE as RoomMerger
import logging.LiveLogger
import app.live.LivePlayer
import sdk.runtime.SdkRuntime

// The tracker's audit and switch lines under the names the feed records them with.
private fun live.feed.PlaybackPerfTracker.recordVideoAudit(
    phase: String, feedType: String = "", index: Int = -1, targetRoomId: String = "", activeRoomId: String = "",
    joined: Boolean = false, ready: Boolean = false, extra: String = ""
) = recordVideoAudit(phase, feedType, index, targetRoomId, activeRoomId, "", "", joined, ready, extra)
/**
 * Logs a named event as a video-audit line that carries only the room and the detail; the other
 * slots get -1, empty strings and false.
 */
private fun live.feed.PlaybackPerfTracker.recordEvent(name: String, roomId: String, detail: String) =
    recordVideoAudit(name, "", -1, roomId, "", "", "", false, false, detail)
/**
 * Fills the remaining slots of the switch record with empty strings and -1, so callers pass only
 * phase, index, rooms and the formatted list.
 */
private fun live.feed.PlaybackPerfTracker.recordRoomSwitch(phase: String, index: Int, targetRoomId: String, activeRoomId: String, list: String) =
    recordRoomSwitch(phase, index, targetRoomId, "", "", activeRoomId, -1, list, "")

// Copies with one field changed, under the names the feed calls them with.
private fun LiveFeedRoom.copy(isLive: Boolean) =
    copy(roomId, title, coverUrl, hostName, hostAvatar, hostUid, rtcChannel, rtcToken, rtcUid, heat, onlineCount, isLive, ticketShowStatus)
/**
 * Keeps poolToken, page and hasMore and swaps only the room list; loadMore uses it to carry the
 * deduplicated rooms while keeping the paging fields.
 */
private fun RecommendPage.copy(rooms: List<LiveFeedRoom>) = copy(rooms, poolToken, page, hasMore)
/**
 * Changes only primaryReady; onRoomFrameReady uses it to mark the stored preview ready once the
 * room is joined.
 */
private fun StreamSettler.Result.copy(primaryReady: Boolean) = copy(roomId, promoted, primaryReady, primaryRoomId)

/**
 * Feed 管理器：surface 稳定绑定 + 滚动时安静切房 + 落定触发预览/预加载。
 */
class LiveFeedController(
    private val pager: LiveFeedPager,
    private val player: LivePlayer,
    /** 下拉刷新开关 */
    private val pullRefreshEnabled: Boolean,
) {
    /** 落定预览流程委托给共享的 [StreamSettler] */
    private val previewManager = StreamSettler(player)

    // Invoked from notifyRefreshResult with the flag that the refresh was started with, after a
    // still-current recommend refresh ends, whether it succeeded or not.
    var onPreviewReady: ((Boolean) -> Unit)? = null

    // Mirrors the pager's pages one for one; setRooms, appendRooms and markRoomClosed each push
    // the same change to the pager, so an index here is also a pager page.
    private val rooms = mutableListOf<LiveFeedRoom>()
    // -1 means nothing is settled; forced settles set it to -1 first so that settleRoomAt takes
    // the page-change path instead of the same-index path.
    var currentIndex: Int = -1   // 无「默认第一个」，由 setRooms 传入的 initialIndex 决定落定起点
        private set

    /** 当前信息流来源 */
    @Volatile private var feedType: FeedSourceContext = FeedSourceContext.RECOMMEND

    /** 当前来源的游标/页码/hasMore */
    private var cursor: String = ""
    // Reset to true on every source switch, reset and recommend refresh; only a response that
    // reports no more pages turns paging off.
    private var hasMore: Boolean = true

    /** 帧/遮罩：自建 map，不读播放器内部缓存。 */
    private val ticketMaskStates = mutableMapOf<String, Boolean>()
    // Last page number applied; loadMoreRooms asks for this plus one.
    private var pageIndex: Int = 0

    /** 当前页请求令牌；切 Tab/刷新后旧异步请求返回时丢弃，避免串流。 */
    private val requestToken = AtomicInteger(0)
    // Set when a page request starts and cleared on success, on failure or by
    // cancelPendingRequests, so only one page request runs at a time.
    @Volatile private var loadingMore: Boolean = false
    // The running page request; it is replaced or cancelled before a new one starts.
    private var loadMoreJob: Job? = null

    /** 推荐流的批次 + 当前索引快照；切回推荐时原样恢复。 */
    private var backupRooms: List<LiveFeedRoom>? = null
    // -1 when no index was saved, in which case a restore falls back to the clamped currentIndex.
    private var backupIndex: Int = -1
    // Page number of the backed-up recommend list, so paging resumes from it after a restore.
    private var backupPage: Int = 0

    /** 下拉刷新请求进行中 */
    @Volatile private var coverPending = false

    // Renames the custom setter on the JVM so it does not clash with the public
    // setScrollEnabled(Boolean) function declared below.
    @set:JvmName("applyScrollEnabled")
    private var scrollEnabled: Boolean = true
        set(value) {
            field = value
            // Every assignment is pushed to the pager so its swipe gating matches; settleRoomAt
            // also reads the field and ignores non-forced settles while it is false.
            pager.scrollEnabled = value
        }

    // Null when nothing is settled or when the index has run past a list that has since shrunk.
    val currentRoom: LiveFeedRoom? get() = if (currentIndex >= 0) rooms.getOrNull(currentIndex) else null

    /** 进房后等 Pager 布局完成，再对当前房间做一次落定绑定并提交预览。 */
    suspend fun resyncVideoAfterEnterAwait(room: LiveFeedRoom) {
        // The pager must be visible and laid out before textureAt(1) can hand back the center
        // view, so binding waits until the suspend on layout returns.
        showPager()
        PagerLayoutHelper.awaitLaidOut(pager)
        onRoomFocused(room)
        // Called only after the room is bound, so the engine sees the layer once the view is
        // attached.
        SdkRuntime.rtcEngine.onVideoLayerReady()
    }

    // Same flow under a second name.
    suspend fun resyncVideoAfterEnter(room: LiveFeedRoom) = resyncVideoAfterEnterAwait(room)

    // Both forms read the volatile field, so a caller on another thread sees the latest source.
    val currentFeedType: FeedSourceContext get() = feedType
    fun currentFeedType(): FeedSourceContext = feedType

    // The property above already yields a JVM getter named getCurrentRoom, so this function is
    // renamed to avoid the clash.
    @JvmName("currentRoomOrNull") fun getCurrentRoom(): LiveFeedRoom? = currentRoom

    // Offset from the settled index, e.g. index 3 with offset 1 gives rooms[4]; out-of-range
    // targets give null, and with index -1 an offset of 1 gives rooms[0].
    fun roomAtOffset(offset: Int): LiveFeedRoom? = rooms.getOrNull(currentIndex + offset)

    // Fires on center taps in every container mode except ROOM.
    var onRoomSelected: ((LiveFeedRoom) -> Unit)? = null
    // Called after the delayed access check closes the settled recommend room, with the updated
    // closed copy.
    var onRoomSettle: ((LiveFeedRoom, Int) -> Unit)? = null
    /** 原生容器模式落定回调 */
    var onNativeSettle: ((LiveFeedRoom, Int) -> Unit)? = null
    /** 当前容器模式 */
    var modeSupplier: (() -> CoordinatorMode)? = null
    /** Pager 交互（拖拽）状态变化 */
    var onPagerInteractive: ((Boolean) -> Unit)? = null

    // Fired each time cover visibility is applied on the main looper.
    var onCoverVisibilityChanged: ((Boolean) -> Unit)? = null

    /**
     * Pager 拖拽进度回调。
     * @param position 当前 pager 页码
     * @param offset 页内偏移
     * @param pageHeight 页高（px），方向看 offset 正负
     * @param phase 拖拽阶段
     */
    var onSwipeProgress: ((position: Int, offset: Float, pageHeight: Int, phase: String) -> Unit)? = null

    // Receives only the rooms that were actually added after deduplication, plus the new total.
    var onListAppended: ((appended: List<LiveFeedRoom>, total: Int, hasMore: Boolean, pageIndex: Int) -> Unit)? = null
    // Fired after a recommend refresh replaces the whole list, including when the list comes back
    // empty.
    var onListChanged: ((rooms: List<LiveFeedRoom>, hasMore: Boolean, pageIndex: Int) -> Unit)? = null

    // Rebuilt on every access from the current list.
    val roomIds: List<String> get() = rooms.map { it.roomId }
    // Same list under another name.
    val roomList: List<String> get() = roomIds

    /** 安全索引：避免 currentIndex=-1 时越界 */
    val clampedIndex: Int get() = currentIndex.coerceAtLeast(0)

    /** 在列表操作前取消 loadMore / 下拉刷新请求，防止旧响应污染 Feed 状态。 */
    private fun cancelPendingRequests() {
        // 每次列表操作都递增 requestToken，使旧 loadMore/刷新结果失效。
        requestToken.incrementAndGet()
        // The refresh job's finally block will now fail its token check, so the pending flag it
        // would have cleared is handled just below.
        refreshJob?.cancel(); refreshJob = null
        loadMoreJob?.cancel(); loadMoreJob = null
        loadingMore = false
        // Clears the pull-refresh spinner here because the cancelled refresh can no longer match
        // the bumped token and will not clear it itself.
        if (coverPending) {
            coverPending = false
            onLoadingChanged?.invoke(false)
        }
        // Neighbor cover prefetch is tied to the old list, so it is dropped as well.
        cancelPagePreload()
    }

    // ── Pager wiring ──

    // ── Preview 落定协调 ──
    private var dragging = false   // 拖拽期间冻结 idle 预加载
    // Passed to the shared matches check together with the page index and token equality.
    private val pagerDragging: Boolean get() = dragging
    /** 当前落定房间的预览结果 */
    @Volatile private var currentPreview: StreamSettler.Result? = null
    private var refreshJob: Job? = null
    private var idleJob: Job? = null
    private var pagePreloadJob: Job? = null
    // Bumped by cancelPreload; each idle job captures the value and gives up once it has moved.
    private var idleCounter = 0
    private var settleJob: Job? = null
    // Bumped by cancelSettleJob; the delayed access check compares against it before acting.
    private var settleCounter = 0
    /** 下拉刷新加载状态 */
    var onLoadingChanged: ((Boolean) -> Unit)? = null
    // Fired after a settle that bound or tried to bind video, and from selectIndex when notify is
    // set.
    var onSettled: ((LiveFeedRoom, Int) -> Unit)? = null

    // Holds the delayed dual-promote fallback; it is cancelled on page change, room close and
    // reset.
    private var previewJob: Job? = null

    // Slot 1 is the center page; the preload code uses slot 0 for the previous room and slot 2 for
    // the next.
    fun centerTextureView(): TextureView? = pager.textureAt(1)
    val centerTextureView: TextureView? get() = centerTextureView()

    fun attachPager() {
        // Center is ready only when a center texture exists and the player can render that room
        // into it.
        pager.centerStreamReady = { roomId ->
            val tv = pager.textureAt(1)
            tv != null && player.canRenderRoom(roomId, tv)
        }
        // Neighbors count as ready as soon as the player has prepared them, with no view check.
        pager.neighborVideoReady = { roomId ->
            player.isRoomPrepared(roomId)
        }
        // Answers from the local map, so rooms with no mask report yield null.
        pager.ticketVideoMaskState = { roomId ->
            ticketMaskStates[roomId]
        }
        val rtc = SdkRuntime.rtcEngine
        // 可见性通知只用于刷新 Pager 遮罩状态。
        rtc.setVideoMaskListener { roomId, masked ->
            ticketMaskStates[roomId] = masked
            // Redraws so the pager asks ticketVideoMaskState again for the new value.
            pager.refresh()
        }
        // Engine first frames go to the secondary-frame handler, which acts only on the current
        // room.
        rtc.setFirstFrameListener { roomId, _ ->
            PlaybackPerfTracker.recordDualFirstFrame(roomId, currentIndex)
            onSecondaryFrame(roomId)
        }
        rtc.setFirstAudioListener { roomId, _ ->
            val rtc2 = SdkRuntime.rtcEngine
            // Audio from any room other than the settled one is ignored.
            if (currentRoom?.roomId == roomId) {
                PlaybackPerfTracker.recordVideoAudit("ex_first_audio",
                    index = currentIndex, targetRoomId = roomId, activeRoomId = rtc2.getPrimaryRoomId() ?: "",
                    joined = player.isRoomJoined(roomId), ready = player.isRoomReady(roomId),
                    extra = "audio_before_or_with_video")
                refreshCoverFor(roomId)  // 音频先到时按流就绪状态更新封面
                pager.refresh()
            }
        }
        pager.listener = object : LiveFeedPager.Listener {
            override fun onPageSettled(index: Int, room: LiveFeedRoom) {
                // The closed-reset record comes first, so the settle below is logged against a
                // cleared close state.
                PlaybackPerfTracker.recordRoomClosedReset("pager_settle")
                PlaybackPerfTracker.recordSettle(index, room.roomId, "pager")
                // Not forced, so it is ignored while scrolling is disabled.
                settleRoomAt(index, room)
            }

            override fun onDragStateChanged(interactive: Boolean) {
                // Drag state gates idle preloads, which check it both before and after their
                // delay.
                dragging = interactive
                // A drag start stops any pending idle neighbor preload.
                if (interactive) cancelPreload()
                PlaybackPerfTracker.recordPagerDrag(interactive, pager.currentPage, pager.pageOffset, pager.scrollEnabled, modeSupplier?.invoke()?.name ?: "-")
                onPagerInteractive?.invoke(interactive)
            }

            override fun onRoomTap(room: LiveFeedRoom) {
                // Room 模式不把中心点击当切房入口。
                if (modeSupplier?.invoke() != CoordinatorMode.ROOM) onRoomSelected?.invoke(room)
            }

            override fun onPullRefresh() {
                // The non-silent reload returns early unless the source is recommend, the mode is
                // FEED and no pull refresh is pending.
                reloadRecommend()
            }

            override fun onPageScroll(position: Int, offset: Float, pageHeight: Int, phase: String) {
                onSwipeProgress?.invoke(position, offset, pageHeight, phase)
            }

            override fun onPreloadRequested(room: LiveFeedRoom, direction: Int) {
                PlaybackPerfTracker.recordPagerDragPreload(room.roomId, direction)
                // 拖动中按方向预热邻房
                if (MaskPolicy.isMasked(room.ticketShowStatus)) {
                    // Clears any stored mask flag for a masked ticket room and redraws, so the
                    // pager reads null for it until the engine reports again.
                    ticketMaskStates.remove(room.roomId); pager.refresh()
                }
                // A zero direction, an unsettled feed or an unplayable room stops here, after the
                // mask handling above.
                if (direction == 0 || currentIndex < 0 || !room.isPlayable) return
                // 当前房间仍在等第二路流时不预热邻房
                val center = currentRoom?.roomId
                // Preloading is skipped only when the wanted room differs from the center, so a
                // request for the center room itself still goes through.
                if (center != null && center != room.roomId && player.isWaitingDual(center)) {
                    PlaybackPerfTracker.recordDualPreloadSkip(room.roomId, "protect_wait_dual")
                    LiveLogger.infoTagged("LiveFeed",
                        "drag_preload_skip reason=protect_wait_dual center=$center wanted=${room.roomId} dir=$direction")
                    return
                }
                // A positive direction targets slot 2, the next page; any negative direction
                // targets slot 0.
                val view = pager.textureAt(if (direction > 0) 2 else 0)
                player.preloadNext(room, view, "drag_dir_$direction")
                LiveLogger.infoTagged("LiveFeed", "drag preload dir=$direction room=${room.roomId}")
            }
        }
        // Applies the current scroll flag and pull-refresh gating before the pager is shown.
        pager.scrollEnabled = scrollEnabled
        updatePullRefresh()
        pager.visibility = View.VISIBLE
    }

    // Goes through the property setter, which also updates the pager.
    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    private fun cancelPreload() {
        // The counter is bumped before cancelling so that a job already past its delay also fails
        // the token check.
        idleCounter++
        idleJob?.cancel(); idleJob = null
    }

    private fun cancelPagePreload() {
        pagePreloadJob?.cancel()
        pagePreloadJob = null
    }

    /** 预加载前后两页的封面。 */
    private fun preloadAround(index: Int) {
        // Drops the previous prefetch before starting one for the new index.
        cancelPagePreload()
        // Covers for up to two rooms on each side, e.g. index 0 collects rooms[1] and rooms[2];
        // rooms with a null cover are skipped.
        val urls = buildList {
            rooms.getOrNull(index - 2)?.coverUrl?.let { add(it) }
            rooms.getOrNull(index - 1)?.coverUrl?.let { add(it) }
            rooms.getOrNull(index + 1)?.coverUrl?.let { add(it) }
            rooms.getOrNull(index + 2)?.coverUrl?.let { add(it) }
        }
        // Nothing is launched when no neighbor has a cover.
        if (urls.isEmpty()) return
        pagePreloadJob = SdkRuntime.ioScope.launch {
            prefetchNeighbors(urls, index)
            LiveLogger.debug(
                "LiveFeed",
                "preloadCovers index=$index neighbors=${urls.size}",
            )
        }
    }

    // Suspends until the cache prefetch returns, then logs the count.
    suspend fun prefetchNeighbors(covers: List<String>, index: Int) {
        CoverImageCache.prefetch(covers)
        LiveLogger.info("LiveFeed", "prefetch covers around index=$index count=${covers.size}")
    }

    /** 空闲时按配置延迟预热前后可播放的邻房。 */
    private fun preloadNeighbors(index: Int) {
        // Cancels and invalidates any earlier idle job before deciding whether to schedule a new
        // one.
        cancelPreload()
        // No idle job is scheduled while a drag is in progress.
        if (dragging) return
        val candidates = buildList {
            // The previous room goes to slot 0 and the next to slot 2, each tagged with its source
            // label; unplayable neighbors are left out.
            rooms.getOrNull(index - 1)?.takeIf { it.isPlayable }?.let { add(Triple(it, 0, "idle_prev")) }
            rooms.getOrNull(index + 1)?.takeIf { it.isPlayable }?.let { add(Triple(it, 2, "idle_next")) }
        }
        if (candidates.isEmpty()) return
        // Captured after cancelPreload's bump, so this job stays valid until the next cancel.
        val seq = idleCounter
        // A negative config value is clamped to 0, which skips the delay entirely.
        val delayMs = SdkRuntime.config.feedPagerIdlePreloadMs.coerceAtLeast(0L)
        idleJob = SdkRuntime.ioScope.launch {
            delayedIdlePreload(delayMs, index, seq, candidates)
        }
    }

    // 仍是当前页且未拖动时，按槽位预加载房间。
    private fun idlePreload(
        pageIndex: Int,
        token: Int,
        entries: List<Triple<LiveFeedRoom, Int, String>>,
    ) {
        // Re-checked on Main because the drag state or the index may have changed during the
        // thread switch.
        if (!matches(pagerDragging, pageIndex, currentIndex, token == idleCounter)) return
        val protectedRoomId = rooms.getOrNull(pageIndex)?.roomId
        // The settled room still waiting for its second stream keeps priority, so no neighbor
        // preload is started.
        if (protectedRoomId != null && player.isWaitingDual(protectedRoomId)) {
            PlaybackPerfTracker.recordDualPreloadSkip(protectedRoomId, "idle_protect_wait_dual")
            return
        }
        entries.forEach { (room, slot, source) ->
            if (pagerDragging || token != idleCounter) return
            // A neighbor whose slot has no view is recorded and skipped; the other entries still
            // run.
            val view = pager.textureViewAt(slot)
            if (view == null) {
                PlaybackPerfTracker.recordDualPreloadSkip(room.roomId, "idle_no_texture")
                return@forEach
            }
            // Runs per entry, and the loop stops as soon as a drag starts or the token changes.
            player.preloadNext(room, view, source)
            LiveLogger.infoTagged("LiveFeed", "idle preload room=${room.roomId} slot=$slot source=$source")
        }
    }

    // 延迟后再校验状态，仍有效时在主线程执行 idle 预加载。
    private suspend fun delayedIdlePreload(
        delayMs: Long,
        pageIndex: Int,
        token: Int,
        entries: List<Triple<LiveFeedRoom, Int, String>>,
    ) {
        // Only a positive delay suspends; zero runs straight to the check.
        if (delayMs > 0) delay(delayMs)
        // Checked before switching threads so a stale job does not post to Main; idlePreload
        // checks again once there.
        if (!matches(pagerDragging, pageIndex, currentIndex, token == idleCounter)) return
        withContext(Dispatchers.Main) {
            idlePreload(pageIndex, token, entries)
        }
    }

    // ── 落定 ──────────────────────────────────────

    /**
     * 落定房间：绑定当前页视频，随后预热邻房、预加载封面与按需翻页。
     *
     * @param index 落定位置（与 Pager.currentPage 一致）
     * @param room 该位置的房间
     * @param force true 时忽略滚动开关，且同索引也重新落定
     * @param videoMode 视频绑定模式：null=按当前容器模式
     */
    fun settleRoomAt(index: Int, room: LiveFeedRoom, force: Boolean = false, videoMode: CoordinatorMode? = null) {
        // Scrolling off blocks pager-driven settles, but forced settles from restore, refresh and
        // pool apply still run.
        if (!scrollEnabled && !force) return
        // An index outside the list, including any index in an empty list, is ignored.
        if (index !in rooms.indices) return
        updatePullRefresh()
        // Defaults to FEED when no mode supplier is set.
        val mode = modeSupplier?.invoke() ?: CoordinatorMode.FEED

        // ── 已是当前页：只刷新入口，不重新落定 ──
        if (index == currentIndex && !force) {
            // Settling on the same page still restarts the delayed recommend access check.
            scheduleSettleDelay(index, room, mode)
            // In ROOM mode or with the preview paused, the same page is not rebound.
            if (mode != CoordinatorMode.ROOM && !SdkRuntime.rtcEngine.isPreviewPaused()) onRoomFocused(room)
            val sameReady = player.isRoomReady(room.roomId)
            // Covers stay up until the room's stream is ready.
            setKeepCoversVisible(!sameReady)
            if (sameReady) {
                PlaybackPerfTracker.recordRoomFrame(room.roomId, "same_index_ready")
            }
            // The same-index path preloads neighbors and pages but skips neighbor cover prefetch.
            preloadNeighbors(index)
            maybeLoadMore(index)
            pager.refresh(); return
        }

        // ── 切页：取消 idle 预热与第二路兜底 ──
        cancelPreload()
        // A fallback scheduled for the old page must not fire after the switch.
        previewJob?.cancel(); previewJob = null
        // Updates currentIndex before the delayed checks capture it, and moves the pager if it
        // drifted.
        alignToIndex(index)
        scheduleSettleDelay(index, room, mode)

        // 显式 videoMode 优先，否则按当前容器模式。
        val effectiveMode = videoMode ?: mode
        // With the preview paused in FEED mode, only the index and covers are updated; binding,
        // preloads and paging are all skipped.
        if (effectiveMode == CoordinatorMode.FEED && SdkRuntime.rtcEngine.isPreviewPaused()) {
            currentIndex = index
            setKeepCoversVisible(true)
            LiveLogger.infoTagged("LiveFeed",
                "settle skipped preview_paused room=${room.roomId} index=$index")
            return
        }

        val view = pager.textureAt(1)
        // StreamSettler binds the room into the center view and reports whether it promoted a
        // preloaded stream and whether the primary is ready.
        val settle = previewManager.settle(room, view, effectiveMode)
        currentPreview = settle

        // Schedules the 1.5 s fallback only when the primary is not ready and the room was
        // promoted, is waiting for a second stream, or is still preparing in the engine.
        if (!settle.primaryReady && (settle.promoted || player.isWaitingDual(room.roomId) || SdkRuntime.rtcEngine.isRoomPreparing(room.roomId))) {
            scheduleDualPromoteFallback(room, view)
        }
        // 按流是否就绪显示/隐藏封面
        val ready = player.isRoomReady(room.roomId)
        // Covers use the blank loading style and stay visible until the player reports the room
        // ready.
        pager.coverWaitStyle = CoverStyle.BLANK_LOADING
        setKeepCoversVisible(!ready)
        // The frame record names whether readiness came from a promoted preload or a fresh settle.
        if (ready) PlaybackPerfTracker.recordRoomFrame(room.roomId, if (settle.promoted) "promote_frame_ready" else "settle_stream_ready")
        val rtcS = SdkRuntime.rtcEngine
        PlaybackPerfTracker.recordFeedSettle(index, room.roomId,
            rtcS.getPrimaryRoomId(), rtcS.rtcChannelId(),
            ready, !ready, rtcS.roomIdList())
        // The phase follows the video binding mode, while the ROOM callback below follows the
        // container mode.
        val phase = if (effectiveMode == CoordinatorMode.ROOM) "room_settle" else "feed_settle"
        reportPlayEvent(phase, room.roomId,
            extra = "promoted=${settle.promoted} streamReady=$ready videoMode=$effectiveMode containerMode=$mode")
        onSettled?.invoke(room, index)
        // The native callback depends on the container mode alone, even when an explicit videoMode
        // was passed.
        if (mode == CoordinatorMode.ROOM) {
            PlaybackPerfTracker.recordRoomSwitch("native_settle", index, room.roomId, activeRoomId = rtcS.getPrimaryRoomId() ?: "", list = PlaybackPerfTracker.formatRoomList(roomIds, index))
            onNativeSettle?.invoke(room, index)
        }
        // After a page change, covers, neighbor streams and paging are all scheduled for the new
        // index.
        preloadAround(index)
        preloadNeighbors(index)
        maybeLoadMore(index)
        pager.refresh()
        LiveLogger.infoTagged("LiveFeed",
            "settle index=$index room=${room.roomId} videoMode=$effectiveMode containerMode=$mode ready=$ready")
    }

    private fun scheduleSettleDelay(index: Int, room: LiveFeedRoom, mode: CoordinatorMode) {
        // Each settle replaces any earlier check.
        cancelSettleJob()
        // Only a live room in the recommend source under FEED mode gets the delayed access check.
        if (mode != CoordinatorMode.FEED || feedType != FeedSourceContext.RECOMMEND || !room.isLive) return
        val seq = settleCounter
        settleJob = SdkRuntime.ioScope.launch(Dispatchers.Default) {
            // Gives the user 300 ms on the page before the check runs.
            delay(300)
            withContext(Dispatchers.Main) {
                // Each guard returns only from the Main block.
                if (seq != settleCounter) return@withContext
                if (currentIndex != index) return@withContext
                val r = currentRoom ?: return@withContext
                if (r.roomId != room.roomId) return@withContext
                PlaybackPerfTracker.recordCheckPreviewStatus(room.roomId, "")
            }
            // Runs after the Main block either way and makes its own counter and room checks
            // before acting.
            checkRecommendPreviewStatus(room, index, seq)
        }
    }

    private fun cancelSettleJob() {
        // Bumping the counter invalidates a check that is already past its cancellation point.
        settleCounter++
        settleJob?.cancel(); settleJob = null
    }

    suspend fun checkRecommendPreviewStatus(room: LiveFeedRoom, index: Int, settleCounter: Int) {
        // A failed token refresh is ignored and the status request is tried anyway.
        runCatching { SdkRuntime.authService.ensureValidAccessToken() }
        val status = runCatching { LiveFeedRepo.fetchAccessStatus(room.roomId) }
        status
            .onFailure { err ->
                LiveLogger.error("LiveFeed", "access-status failed room=${room.roomId}: ${err.message}")
            }.onSuccess { access ->
                if (access != false) return@onSuccess
                withContext(Dispatchers.Main) {
                    // Compared with the field, since the parameter shadows it.
                    if (settleCounter != this@LiveFeedController.settleCounter) return@withContext
                    val currentMode = modeSupplier?.invoke()
                    if (currentMode != CoordinatorMode.FEED) return@withContext
                    if (feedType != RECOMMEND) return@withContext
                    val currentRoom = rooms.getOrNull(index) ?: return@withContext
                    // The check only acts if the same live room is still settled at the same
                    // index.
                    if (currentIndex != index || currentRoom.roomId != room.roomId || !currentRoom.isLive) {
                        return@withContext
                    }
                    PlaybackPerfTracker.recordEvent(
                        name = "recommend_access_status",
                        roomId = room.roomId,
                        detail = "index=$index"
                    )
                    // The room is live per the check above, so it gets marked closed and true
                    // comes back; the host then gets the updated entry.
                    if (markRoomClosed(room.roomId)) {
                        onRoomSettle?.invoke(rooms[index], index)
                    }
                }
            }
    }

    // ── Feed 边界 ──

    fun loadMoreRooms() {
        // No request while a page is loading or the source reported no more pages.
        if (!hasMore || loadingMore) return
        // Recommend paging is tied to the pull-refresh switch.
        if (!pullRefreshEnabled && feedType == FeedSourceContext.RECOMMEND) return
        loadingMore = true
        // Page, cursor, source and token are captured now so the response can be matched against
        // the state at the time of the request.
        val nextPage = pageIndex + 1
        val cursor = this.cursor
        val ctx = feedType
        val tokenAtStart = requestToken.get()
        // Ids already shown, used as the filter for rooms from each fetched page.
        val existingIds = rooms.asSequence().map { it.roomId }.toHashSet()
        loadMoreJob?.cancel()
        // 在 Default 上拉取；回 Main 时再次校验 token/ctx，已切 Tab 则丢弃。
        loadMoreJob = SdkRuntime.ioScope.launch(Dispatchers.Default) {
            try {
                loadMore(nextPage, cursor, tokenAtStart, ctx, existingIds)
            } finally {
                // NonCancellable lets this run after a cancel; the flag is cleared only if the
                // request is still current, since cancelPendingRequests already cleared it
                // otherwise.
                withContext(NonCancellable + Dispatchers.Main) { if (matchesRequest(tokenAtStart, ctx)) loadingMore = false }
            }
        }
    }

    // Fetches pages in a loop until one is applied, one fails, or the request stops being current.
    suspend fun loadMore(page: Int, cursor: String?, generation: Int, feedType: FeedSourceContext, keys: Set<String>) {
        // A failed token refresh is ignored.
        runCatching { SdkRuntime.authService.ensureValidAccessToken() }
        var nextPage = page
        var nextCursor = cursor
        // Counts the pages fetched in this call and is passed to the prefetch decision.
        var chased = 0
        while (true) {
            // Checked before each fetch, so a tab switch or refresh stops the chase between pages.
            if (!isRequestCurrent(generation, feedType)) return
            val result = runCatching {
                when (feedType) {
                    // Recommend asks for 15 rooms with the pool cursor; the other sources ask for
                    // 20 by page number alone.
                    RECOMMEND -> LiveFeedRepo.fetchRecommend(nextPage, 15, nextCursor)
                    DISCOVER_FEED -> LiveFeedRepo.fetchDiscoverFeed(nextPage, 20)
                    FOLLOW_RECOMMEND -> LiveFeedRepo.fetchFollowRecommend(nextPage, 20)
                    FOLLOWING -> LiveFeedRepo.fetchFollowing(nextPage, 20)
                    else -> return
                }
            }
            result
                .onSuccess { response ->
                    val newRooms = RoomMerger.filterNew(keys, response.rooms)
                    chased++
                    if (RoomMerger.shouldPrefetch(newRooms.size, response.hasMore, chased)) {
                        nextPage = response.page + 1
                        nextCursor = response.poolToken
                        return@onSuccess
                    }
                    val filtered = response.copy(rooms = newRooms)
                    withContext(Dispatchers.Main) {
                        // Results are dropped if the token or source changed while fetching.
                        if (!isRequestCurrent(generation, feedType)) return@withContext
                        setLoadingMore(false)
                        // Only the recommend source uses the pool cursor.
                        if (feedType == RECOMMEND) {
                            setCursor(filtered.poolToken)
                        }
                        setPageIndex(filtered.page)
                        setHasMore(filtered.hasMore)
                        // Page and hasMore are applied even when no new rooms arrived.
                        if (filtered.rooms.isNotEmpty()) {
                            appendRooms(filtered.rooms)
                        }
                    }
                    return
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    withContext(Dispatchers.Main) {
                        if (!isRequestCurrent(generation, feedType)) return@withContext
                        setLoadingMore(false)
                    }
                    LiveLogger.error("LiveFeed", "loadMore failed context=$feedType page=$nextPage")
                    // One failure ends the call; the next settle near the end of the list can try
                    // again.
                    return
                }
        }
    }

    private fun appendRooms(list: List<LiveFeedRoom>) {
        // Deduplicates against the list as it is now, which may have changed since the request's
        // snapshot.
        val ids = rooms.asSequence().map { it.roomId }.toSet()
        val fresh = list.filter { it.roomId !in ids }
        if (fresh.isEmpty()) return
        rooms.addAll(fresh)
        // The pager receives the same fresh rooms in the same order, keeping indices aligned.
        pager.addRooms(fresh)
        PlaybackPerfTracker.recordLoadMore(feedType, pageIndex, fresh.size, rooms.size, hasMore)
        onListAppended?.invoke(fresh, rooms.size, hasMore, pageIndex)
        LiveLogger.infoTagged("LiveFeed", "append ctx=${feedType} count=${fresh.size} total=${rooms.size} hasMore=$hasMore")
    }

    /** 原地标记闭播（不移除容器），同步备份列表与 Pager；幂等。 */
    fun markRoomClosed(roomId: String): Boolean {
        // Unknown ids return false with no changes.
        val i = rooms.indexOfFirst { it.roomId == roomId }
        if (i < 0) return false
        // An already closed room returns true without changes, so repeated calls are harmless.
        val old = rooms[i]; if (!old.isLive) return true
        val mapped = old.copy(isLive = false)
        rooms[i] = mapped
        // The backup is updated too, so restoring recommend does not bring the room back as live.
        backupRooms = backupRooms?.map { if (it.roomId == roomId) it.copy(isLive = false) else it }
        // Mask state for a closed room is dropped.
        ticketMaskStates.remove(roomId)
        pager.updateRoom(i, mapped)
        // 当前房间闭播：停止预热与播放，显示封面
        if (i == currentIndex) { cancelPreload()
            previewJob?.cancel(); previewJob = null
            player.resetPrimary(); player.release(); currentPreview = null; setKeepCoversVisible(true) }
        LiveLogger.infoTagged("LiveFeed", "markRoomClosed room=$roomId index=$i")
        return true
    }

    private fun maybeLoadMore(index: Int) {
        // Sources that do not support paging never load more.
        if (!feedType.supportsPaging()) return
        // Loads when five or fewer rooms remain from the index, e.g. 20 rooms at index 15 loads,
        // at index 14 does not.
        if (hasMore && !loadingMore && rooms.size - index <= 5) loadMoreRooms()
    }

    fun findRoom(roomId: String) = rooms.firstOrNull { it.roomId == roomId }
    // Compares with the engine's primary room, not with the settled index.
    fun isRoomCurrent(room: LiveFeedRoom) = SdkRuntime.rtcEngine.getPrimaryRoomId() == room.roomId
    fun isRoomPreviewReady(room: LiveFeedRoom): Boolean {
        val preview = currentPreview ?: return false
        // True only for the room of the last settle, once its primary stream is ready.
        return preview.roomId == room.roomId && preview.primaryReady
    }

    /** 请求匹配：token 相等 + ctx 相等（旧响应丢弃） */
    private fun matchesRequest(token: Int, ctx: FeedSourceContext) = token == requestToken.get() && ctx == feedType
    // Same token and source check under the name the async paths use.
    private fun isRequestCurrent(token: Int, ctx: FeedSourceContext) = matchesRequest(token, ctx)

    /** 还原推荐信息流：有备份时恢复备份列表与索引，否则按需刷新推荐。 */
    fun restoreRecommendNavDefault() = restoreRecommendNav()

    // Switches back to recommend, restoring the backup if one exists, otherwise pausing or
    // refreshing.
    fun restoreRecommendNav(preview: Boolean = true) {
        // Already on recommend: nothing changes.
        if (feedType == FeedSourceContext.RECOMMEND) return
        // Invalidates any request for the pool source before the source changes.
        cancelPendingRequests()
        feedType = FeedSourceContext.RECOMMEND
        updatePullRefresh()
        hasMore = true
        cancelPreload()
        player.resetPrimary()
        val backup = backupRooms
        val savedIndex = backupIndex
        // The backup is consumed, so a second restore without a new pool cannot reuse it.
        backupRooms = null
        backupIndex = -1
        if (!backup.isNullOrEmpty()) {
            setRooms(backup)
            pageIndex = backupPage
            // A saved index is clamped to the backup, e.g. 7 with 5 rooms gives 4; without one,
            // currentIndex is clamped instead.
            val idx = if (savedIndex >= 0) savedIndex.coerceIn(0, backup.lastIndex) else currentIndex.coerceIn(0, backup.lastIndex)
            alignToIndex(idx)
            if (preview) {
                // Cleared so settleRoomAt takes the page-change path; force ignores the scroll
                // switch.
                currentIndex = -1
                settleRoomAt(idx, backup[idx], force = true)
            } else {
                currentIndex = idx
                player.release()
                // Without preview, the index and covers are set but the engine preview stays
                // paused until something resumes it.
                SdkRuntime.rtcEngine.setPreviewPaused(true)
                setKeepCoversVisible(true)
            }
            LiveLogger.infoTagged("LiveFeed", "restoreRecommendNav from backup size=${backup.size} index=$idx preview=$preview")
            return
        }
        // No backup and no preview: stop playback and pause.
        if (!preview) {
            player.release(); SdkRuntime.rtcEngine.setPreviewPaused(true)
            return
        }
        // No backup with preview: a silent refresh only if pull refresh is enabled.
        if (pullRefreshEnabled) {
            refreshRecommend()
        }
    }

    /**
     * 应用房间池：切换来源、去重、落位；preview 时等 Pager 布局完成后强制落定起始房间。
     */
    suspend fun applyRoomPool(
        poolRooms: List<LiveFeedRoom>,
        startRoomId: String,
        context: FeedSourceContext,
        preview: Boolean,
        page: Int,
        hasMorePages: Boolean,
    ) {
        // Both the page requests and the delayed access check belong to the old source.
        cancelPendingRequests()
        cancelSettleJob()
        // Only a non-empty recommend list is backed up, so moving between pools keeps the first
        // backup.
        if (feedType == FeedSourceContext.RECOMMEND && rooms.isNotEmpty()) {
            backupRooms = rooms.toList()
            backupIndex = currentIndex.coerceAtLeast(0)
            backupPage = pageIndex
        }
        feedType = context
        updatePullRefresh()
        pageIndex = page
        // Recommend always assumes more pages; other paged sources take the caller's flag, and any
        // other source has none.
        hasMore = when (context) {
            FeedSourceContext.RECOMMEND -> true
            FeedSourceContext.DISCOVER_FEED,
            FeedSourceContext.FOLLOW_RECOMMEND,
            FeedSourceContext.FOLLOWING -> hasMorePages
            else -> false
        }
        // A fresh recommend pool starts without a cursor.
        if (context == FeedSourceContext.RECOMMEND) {
            cursor = ""
        }
        cancelPreload()
        player.resetPrimary()
        // Keeps the first occurrence of each room id.
        val deduped = poolRooms.distinctBy { it.roomId }
        // A start room missing from the pool falls back to index 0.
        val startIndex = deduped.indexOfFirst { it.roomId == startRoomId }.coerceAtLeast(0)
        setRooms(deduped, startIndex)
        // Without preview, or with an empty pool, only the index is aligned, and alignToIndex
        // ignores the empty case.
        if (!preview || deduped.isEmpty()) {
            alignToIndex(startIndex)
        } else {
            // Non-recommend pools wait for the pager layout first, then get a forced settle with
            // index -1 so the page-change path runs.
            prepareAlternatePoolEnter(context, startRoomId)
            currentIndex = -1
            settleRoomAt(startIndex, deduped[startIndex], true, videoModeFor(context))
        }
        PlaybackPerfTracker.recordPoolApply(context, deduped.size, startRoomId)
        reportPlayEvent("pool_apply", startRoomId,
            extra = "preview=$preview size=${deduped.size} index=$startIndex list=[" +
                PlaybackPerfTracker.formatRoomList(deduped.map { it.roomId }, startIndex) + "]")
        LiveLogger.infoTagged("LiveFeed",
            "applyRoomPool context=$context preview=$preview size=${deduped.size} start=$startRoomId index=$startIndex")
    }

    /** 非推荐来源进池前：显示 Pager 并等待其完成布局。 */
    private suspend fun prepareAlternatePoolEnter(context: FeedSourceContext, startRoomId: String) {
        // The recommend pool does not wait for layout here.
        if (context == FeedSourceContext.RECOMMEND) return
        showPager()
        PagerLayoutHelper.awaitLaidOut(pager)
        // Records the pager size once layout has completed.
        PlaybackPerfTracker.recordVideoAudit("pool_enter_pager_ready", feedType = context.sourceName(),
            targetRoomId = startRoomId, extra = "h=${pager.height} w=${pager.width}")
    }

    /** 推荐来源按容器模式绑定视频，其他来源按 ROOM 绑定。 */
    private fun videoModeFor(context: FeedSourceContext): CoordinatorMode {
        // Recommend follows the container mode; every other source binds as ROOM.
        if (context == FeedSourceContext.RECOMMEND) {
            return modeSupplier?.invoke() ?: CoordinatorMode.FEED
        }
        return CoordinatorMode.ROOM
    }

    // Binds only after the pager is laid out, so the center texture exists.
    fun focusRoom(room: LiveFeedRoom) { showPager(); runWhenPagerReady { onRoomFocused(room) } }

    private fun runWhenPagerReady(action: () -> Unit) {
        PagerLayoutHelper.runWhenLaidOut(pager, action)
    }

    /** 绑定当前房间视频：已是活动房间时只换视图，否则按可播放状态预览。 */
    private fun onRoomFocused(room: LiveFeedRoom) {
        // A room that is not live stops playback and keeps covers up.
        if (!room.isLive) {
            player.resetPrimary()
            player.release()
            setKeepCoversVisible(true)
            pager.refresh()
            return
        }
        // Outside ROOM mode, a paused preview only shows covers.
        if (modeSupplier?.invoke() != CoordinatorMode.ROOM && SdkRuntime.rtcEngine.isPreviewPaused()) {
            setKeepCoversVisible(true)
            return
        }
        val view = pager.textureAt(1)
        val rtc = SdkRuntime.rtcEngine
        // Already the engine's primary room: only the view is swapped, with covers up until the
        // player has joined.
        if (rtc.getPrimaryRoomId() == room.roomId) {
            rtc.attachPreviewView(view)
            setKeepCoversVisible(!player.isRoomJoined(room.roomId))
        } else if (room.isPlayable) {
            // Any other playable room starts a preview, with covers until frames arrive, and gets
            // the fallback if it is still waiting or preparing.
            player.ensurePreview(room, view)
            setKeepCoversVisible(true)
            if (player.isWaitingDual(room.roomId) || rtc.isRoomPreparing(room.roomId)) {
                scheduleDualPromoteFallback(room, view)
            }
        } else {
            setKeepCoversVisible(true)
        }
        pager.refresh()
    }

    /**
     * 首帧到达：仅处理当前房间；Room 模式下重新绑定当前房间。
     */
    fun onRoomFrameReady(roomId: String) {
        val cr = currentRoom?.roomId
        // Frames for another room while one is settled are recorded and ignored; with nothing
        // settled, handling continues.
        if (cr != null && cr != roomId) { PlaybackPerfTracker.recordFirstFrameSkip(roomId, cr); return }
        val preview = currentPreview
        // The stored preview becomes ready only once the player has joined its room.
        if (preview != null && preview.roomId == roomId && !preview.primaryReady && player.isRoomJoined(roomId)) {
            currentPreview = preview.copy(primaryReady = true)
        }
        refreshCoverFor(roomId)
        // In ROOM mode the settled room is rebound after layout.
        if (modeSupplier?.invoke() == CoordinatorMode.ROOM && cr == roomId) findRoom(roomId)?.let { room -> runWhenPagerReady { onRoomFocused(room) } }
    }

    /** 第二路首帧：邻房只刷新 Pager；当前房间已加入则更新封面，否则尝试激活预热流。 */
    private fun onSecondaryFrame(roomId: String) {
        // With nothing settled, the frame is ignored.
        val cr = currentRoom?.roomId ?: return
        if (cr != roomId) {
            // A neighbor's frame only triggers a redraw so its page can show video.
            reportPlayEvent("secondary_frame_neighbor", cr, extra = "secondaryFrame=$roomId")
            pager.refresh(); return
        }
        if (player.isRoomJoined(roomId)) {
            refreshCoverFor(roomId); return
        }
        val room = findRoom(roomId) ?: return
        // The current room is not joined yet, so a preloaded stream is activated if the player has
        // one.
        if (player.activatePreloaded(room)) {
            PlaybackPerfTracker.recordPlayerActivatePreload(roomId, true)
            refreshCoverFor(roomId); return
        }
        pager.refresh()
    }

    /** 优先保持当前房间的位置，否则夹取当前索引。 */
    private fun maybeSelectFirst(list: List<LiveFeedRoom>): Int {
        // Keeps the settled room's position in the new list, e.g. the same room at index 4 gives
        // 4; otherwise currentIndex clamped, or 0 when nothing is settled.
        if (list.isEmpty()) return 0
        val curId = currentRoom?.roomId
        if (curId != null) { val i = list.indexOfFirst { it.roomId == curId }; if (i >= 0) return i }
        return if (currentIndex >= 0) currentIndex.coerceIn(0, list.lastIndex) else 0
    }

    // The silent path skips the pending, source and mode gates of a pull refresh.
    fun refreshRecommend() { if (pullRefreshEnabled) reloadRecommend(true) }

    /** 切回 Tab 时恢复当前房绑定 */
    fun scrollToCurrent() {
        // Off the main looper it reposts itself through the pager.
        if (Looper.myLooper() != Looper.getMainLooper()) { pager.post { scrollToCurrent() }; return }
        if (modeSupplier?.invoke() == CoordinatorMode.ROOM) {
            PlaybackPerfTracker.recordFeedTabResumeSkipped("room_mode")
            return
        }
        if (rooms.isEmpty()) {
            PlaybackPerfTracker.recordFeedTabResumeSkipped("empty_rooms")
            return
        }
        // Clamped in case the list shrank, and -1 becomes 0.
        val ci = currentIndex.coerceIn(0, rooms.lastIndex)
        PlaybackPerfTracker.recordFeedTabResumed(rooms[ci].roomId, ci)
        // Rebinds and notifies once the pager is laid out.
        runWhenPagerReady { selectIndex(ci, notify = true) }
    }

    // Moves the pager and hides covers without binding video.
    fun selectRoom(roomId: String) {
        val index = rooms.indexOfFirst { it.roomId == roomId }
        if (index < 0) return
        alignToIndex(index)
        setKeepCoversVisible(false)
    }

    // Aligns, binds, optionally notifies, then signals the video layer.
    private fun selectIndex(index: Int, notify: Boolean) {
        if (index !in rooms.indices) return
        val room = rooms[index]
        alignToIndex(index)
        onRoomFocused(room)
        if (notify) onSettled?.invoke(room, index)
        SdkRuntime.rtcEngine.onVideoLayerReady()
    }

    /** 按偏移滚到目标页并强制落定 */
    fun scrollByOffset(offset: Int): LiveFeedRoom? {
        // Target from the settled index, e.g. index 2 with offset -1 scrolls to 1; out of range
        // returns null without moving.
        val t = currentIndex + offset
        if (t !in rooms.indices) return null
        pager.alignTo(t)
        val r = rooms[t]; settleRoomAt(t, r, force = true); return r
    }

    /** 主引擎已接管该房间：按首帧到达处理 */
    fun handOffToPrimary(roomId: String) = onRoomFrameReady(roomId)

    /** 主引擎未接管：预览继续在当前页播放 */
    fun keepPreviewPlaying(roomId: String) { findRoom(roomId)?.let { focusRoom(it) } }

    fun onRoomClosed(roomId: String) {
        // Only a close of the settled room changes cover visibility.
        if (currentRoom?.roomId != roomId) return
        setKeepCoversVisible(false)
    }

    /** 封面常显开关；非主线程时切回调度器再执行 */
    fun setKeepCoversVisible(visible: Boolean) {
        // Off the main looper it relaunches itself through ioScope and applies only when it runs
        // on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkRuntime.ioScope.launch { setKeepCoversVisible(visible) }
            return
        }
        pager.keepCoversVisible = visible
        onCoverVisibilityChanged?.invoke(visible)
    }

    /** 1.5s 后仍未完成第二路切换时，在主线程补一次绑定。 */
    private fun scheduleDualPromoteFallback(room: LiveFeedRoom, view: TextureView?) {
        // Only one fallback is pending at a time.
        previewJob?.cancel()
        previewJob = SdkRuntime.ioScope.launch {
            // Waits 1.5 s before checking again on Main.
            delay(1500)
            withContext(Dispatchers.Main) {
                // Skipped if the user has moved to another room.
                if (currentRoom?.roomId != room.roomId) return@withContext
                dualPromoteFallback(room, view)
                pager.refresh()
            }
        }
    }

    // 双轨提升的回退：仅在当前房间未变时执行。
    private fun dualPromoteFallback(
        room: LiveFeedRoom,
        view: TextureView?,
    ) {
        // Checked again because the fallback can be reached after the room changes.
        if (currentRoom?.roomId != room.roomId) return
        player.recoverDualFallback(room, view)
        // Then covers follow the room's readiness.
        focusRoomCover(room.roomId)
    }

    fun reportPlayEvent(
        phase: String,
        targetRoomId: String,
        sessionRoomId: String = "",
        extra: String = "",
    ) {
        // Fills the audit with the source, index, primary room and channel at the time of the
        // call.
        val rtc = SdkRuntime.rtcEngine
        val active = rtc.getPrimaryRoomId() ?: ""
        PlaybackPerfTracker.recordVideoAudit(
            phase,
            feedType.sourceName(),
            currentIndex,
            targetRoomId,
            active,
            rtc.rtcChannelId() ?: "",
            sessionRoomId,
            active.isNotBlank() && player.isRoomJoined(active),
            player.isRoomReady(targetRoomId),
            extra,
        )
    }

    // Same record under another name.
    fun recordPlayEvent(stage: String, requestedRoomId: String, sessionRoomId: String = "", detail: String = "") = reportPlayEvent(stage, requestedRoomId, sessionRoomId, detail)

    /** 下拉刷新仅在推荐来源 + FEED 模式下开放。 */
    fun updatePullRefresh() {
        val mode = modeSupplier?.invoke() ?: CoordinatorMode.FEED
        // For example, pull refresh stays off in ROOM mode even on the recommend source.
        pager.pullRefreshEnabled = pullRefreshEnabled && feedType == FeedSourceContext.RECOMMEND && mode == CoordinatorMode.FEED
    }

    fun reloadRecommend(silent: Boolean = false) {
        // Does nothing if pull refresh is disabled.
        if (!pullRefreshEnabled) return
        // A pull refresh, unlike a silent one, is refused while one is pending, off recommend, or
        // outside FEED mode.
        if (!silent && (coverPending || feedType != FeedSourceContext.RECOMMEND)) return
        if (!silent && (modeSupplier?.invoke() ?: CoordinatorMode.FEED) != CoordinatorMode.FEED) return
        cancelPendingRequests()
        cancelSettleJob()
        if (!silent) {
            // Only a pull refresh shows the loading state.
            coverPending = true
            onLoadingChanged?.invoke(true)
        }
        // The source, cursor, page and hasMore are reset and the backup is dropped before
        // fetching, so paging restarts from the new list.
        feedType = FeedSourceContext.RECOMMEND
        backupRooms = null
        cursor = ""; pageIndex = 0; hasMore = true
        // Read after cancelPendingRequests bumped it, so this job owns the current token.
        val myToken = requestToken.get()
        refreshJob = SdkRuntime.ioScope.launch(Dispatchers.Default) {
            try {
                refreshRecommend(silent, myToken)
            } finally {
                // Clears the spinner if the job ended while still current and the flag was not
                // already cleared.
                withContext(NonCancellable + Dispatchers.Main) {
                    if (matchesRequest(myToken, FeedSourceContext.RECOMMEND) && coverPending) {
                        coverPending = false
                        onLoadingChanged?.invoke(false)
                    }
                }
            }
        }
    }

    // 刷新推荐流，失败保留当前列表。
    private suspend fun refreshRecommend(
        initial: Boolean,
        token: Int,
    ) {
        try {
            // A failed token refresh is ignored and the fetch is tried anyway.
            SdkRuntime.authService.ensureValidAccessToken()
        } catch (_: Throwable) {
        }
        val page =
            try {
                // Always the first page with 15 rooms and no cursor.
                LiveFeedRepo.fetchRecommend(1, 15, "")
            } catch (t: Throwable) {
                // Cancellation is rethrown; other errors keep the current list and only report the
                // result.
                if (t is CancellationException) throw t
                LiveLogger.warn("LiveFeed", "recommend refresh failed initial=$initial; keep current feed", t)
                withContext(Dispatchers.Main) {
                    notifyRefreshResult(token, initial)
                }
                return
            }
        withContext(Dispatchers.Main) {
            val rooms = page.rooms
            // An empty first page under the initial flag keeps the current list.
            if (rooms.isEmpty() && initial) {
                notifyRefreshResult(token, initial)
                return@withContext
            }
            applyRecommendRefresh(token, initial, page)
            notifyRefreshResult(token, initial)
        }
    }
    private suspend fun notifyRefreshResult(token: Int, initial: Boolean) {
        // Stale refreshes report nothing.
        if (!isRequestCurrent(token, FeedSourceContext.RECOMMEND)) return
        // Under a false flag the pending flag and loading state are cleared before the ready
        // callback.
        if (!initial) {
            setCoverPending(false)
            onLoadingChanged?.invoke(false)
        }
        onPreviewReady?.invoke(initial)
    }

    // Replaces the list with the fetched page and force-settles a room, if the token is still
    // current.
    suspend fun applyRecommendRefresh(generation: Int, silent: Boolean, page: RecommendPage) {
                withContext(Dispatchers.Main) {
                    if (!isRequestCurrent(generation, RECOMMEND)) return@withContext
                    if (!silent) {
                        setCoverPending(false)
                        onLoadingChanged?.invoke(false)
                    }
                    setCursor(page.poolToken)
                    setPageIndex(page.page)
                    setHasMore(page.hasMore)
                    if (page.rooms.isNotEmpty()) {
                        // Under a true flag the settled room's position is kept through
                        // maybeSelectFirst; otherwise the first room is used.
                        val pick = if (silent) maybeSelectFirst(page.rooms) else 0
                        replaceRooms(page.rooms, pick)
                        onListChanged?.invoke(page.rooms, page.hasMore, getPageIndex())
                        // Cleared so the forced settle takes the page-change path.
                        setCurrentIndex(-1)
                        settleRoom(pick, page.rooms[pick], activate = true)
                    } else {
                        replaceRooms(page.rooms)
                        onListChanged?.invoke(page.rooms, page.hasMore, getPageIndex())
                        setCurrentIndex(-1)
                        // An empty page clears the list and stops playback.
                        player.stopPlayback()
                        LiveLogger.error("LiveFeed", "recommend empty")
                    }
                }
    }

    fun reset() {
        // Drag state, requests and the delayed check are cleared first so no job writes into the
        // emptied state.
        dragging = false; cancelPendingRequests(); cancelSettleJob()
        coverPending = false
        cancelPreload()
        previewJob?.cancel(); previewJob = null
        val rtc = SdkRuntime.rtcEngine
        // Detaches the engine listeners that attachPager installed.
        rtc.setFirstFrameListener(null); rtc.setFirstAudioListener(null); rtc.setVideoMaskListener(null)
        ticketMaskStates.clear()
        pager.ticketVideoMaskState = null
        player.release()
        currentIndex = -1; cursor = ""; pageIndex = 0; hasMore = true; feedType = FeedSourceContext.RECOMMEND
        backupRooms = null; backupIndex = -1
        rooms.clear()
        // The pager stops reporting events and is hidden until attachPager runs again.
        pager.listener = null
        pager.visibility = View.GONE
    }

    // The refresh path's names for setRooms, settleRoomAt and the cover-pending flag.
    private fun replaceRooms(newRooms: List<LiveFeedRoom>, initialIndex: Int = 0) = setRooms(newRooms, initialIndex)
    // activate maps to force, so a refresh settle ignores the scroll switch.
    private fun settleRoom(index: Int, room: LiveFeedRoom, activate: Boolean) = settleRoomAt(index, room, force = activate)
    private fun setCoverPending(pending: Boolean) { coverPending = pending }
    private fun setLoadingMore(value: Boolean) { loadingMore = value }
    private fun setCursor(value: String) { cursor = value }
    private fun setPageIndex(value: Int) { pageIndex = value }
    private fun getPageIndex() = pageIndex
    private fun setHasMore(value: Boolean) { hasMore = value }
    private fun setCurrentIndex(value: Int) { currentIndex = value }

    // Replaces the list and moves the pager to the clamped index, e.g. 9 with 4 rooms gives 3, and
    // an empty list gives 0.
    private fun setRooms(newRooms: List<LiveFeedRoom>, initialIndex: Int = 0) {
        rooms.clear(); rooms.addAll(newRooms)
        val target = if (newRooms.isNotEmpty()) initialIndex.coerceIn(0, newRooms.lastIndex) else 0
        pager.setRooms(newRooms, target)
    }

    /** 按房间流是否就绪显示封面 */
    private fun refreshCoverFor(roomId: String) {
        // Covers use the loading style and stay up until the player reports the room ready.
        pager.coverWaitStyle = CoverStyle.BLANK_LOADING
        setKeepCoversVisible(!player.isRoomReady(roomId))
    }

    fun focusRoomCover(roomId: String) {
        refreshCoverFor(roomId)
    }

    // Sets currentIndex and moves the pager only when its page differs; out-of-range indices are
    // ignored.
    fun alignToIndex(index: Int) {
        if (index !in rooms.indices) return
        val drifted = pager.currentPage != index
        currentIndex = index
        if (drifted) {
            pager.alignTo(index)
            PlaybackPerfTracker.recordVideoAudit("pager_align", feedType = feedType.sourceName(), index = index,
                targetRoomId = rooms[index].roomId, extra = "wasDrifted=true")
        }
    }

    fun showPager() {
        // Off the main looper it reposts itself through the pager.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) { pager.post { showPager() }; return }
        pager.visibility = View.VISIBLE
        // Asks for layout so awaiting callers see the pager measured.
        pager.requestLayout()
        pager.invalidate()
    }

    companion object
}
