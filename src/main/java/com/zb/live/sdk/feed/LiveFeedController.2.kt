package com.zb.live.sdk.feed

import android.view.TextureView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import live.feed.FeedSourceContext
import live.feed.LiveFeedRepo
import live.feed.LiveFeedRoom
import live.feed.PlaybackPerfTracker
import livefeed.matches
import logging.LiveLogger
import sdk.runtime.SdkRuntime

class LiveFeedController {
    // 刷新推荐流，失败保留当前列表。
    private suspend fun refreshRecommend(
        initial: Boolean,
        token: Int,
    ) {
        try {
            // A failed token refresh is ignored; the fetch below still runs.
            SdkRuntime.authService.ensureValidAccessToken()
        } catch (_: Throwable) {
        }
        val page =
            try {
                LiveFeedRepo.fetchRecommend(1, 15, "")
            } catch (t: Throwable) {
                // Rethrow cancellation so that a cancelled refresh is not logged and reported as a
                // failed fetch.
                if (t is CancellationException) throw t
                LiveLogger.warn("LiveFeed", "recommend refresh failed initial=$initial; keep current feed", t)
                withContext(Dispatchers.Main) {
                    notifyRefreshResult(token, initial)
                }
                return
            }
        withContext(Dispatchers.Main) {
            val rooms = page.rooms
            // An empty first page keeps the current list, while an empty later refresh clears it.
            if (rooms.isEmpty() && initial) {
                notifyRefreshResult(token, initial)
                return@withContext
            }
            roomsState.rooms.clear()
            roomsState.rooms.addAll(rooms)
            // Placeholder bitmaps move to the cover cache only for rooms still in the new list;
            // the rest are dropped below.
            rooms.forEach { room ->
                placeholderCache.remove(room.roomId)?.let { bitmap -> roomsState.coverCache[room.roomId] = bitmap }
            }
            placeholderCache.clear()
            pager?.adapter?.notifyDataSetChanged()
            if (roomsState.rooms.isNotEmpty()) {
                // A pending target wins over the current index, and both are clamped to the new
                // list, e.g. 20 becomes 14 with 15 rooms.
                val targetIndex = roomsState.pendingTargetPos?.coerceIn(0, roomsState.rooms.lastIndex)
                val target = targetIndex ?: roomsState.currentIndex.coerceIn(0, roomsState.rooms.lastIndex)
                roomsState.pendingTargetPos = null
                roomsState.currentIndex = target
                roomsState.currentRoomId = roomsState.rooms[target].roomId
                _isCoverPending = true
                releaseAllTextures()
                avgcc.live.feed.src.LiveFeedHeartbeatController.updateCurrentRoom(roomsState.currentRoomId)
                pager?.requestApplyInsets()
                pager?.setCurrentItem(target, false)
                handlePageSelected(target)
            }
            notifyRefreshResult(token, initial)
        }
    }
    private suspend fun notifyRefreshResult(token: Int, initial: Boolean) {
        // Results for a superseded request token are dropped.
        if (!isRequestCurrent(token, FeedSourceContext.RECOMMEND)) return
        // Only a later refresh clears cover pending and loading.
        if (!initial) {
            setCoverPending(false)
            onLoadingChanged?.invoke(false)
        }
        onPreviewReady?.invoke(initial)
    }

    // 双轨提升的回退：仅在当前房间未变时执行。
    private fun dualPromoteFallback(
        room: LiveFeedRoom,
        view: TextureView,
    ) {
        if (currentRoom?.roomId != room.roomId) return
        player.promoteToView(room, view)
        focusRoomCover(room.roomId)
    }

    // 仍是当前页且未拖动时，按槽位预加载房间。
    private fun idlePreload(
        pageIndex: Int,
        token: Int,
        entries: List<Triple<LiveFeedRoom, Int, String>>,
    ) {
        if (!matches(pagerDragging, pageIndex, currentIndex, token == idleCounter)) return
        val protectedRoomId = rooms.getOrNull(pageIndex)?.roomId
        // Skip all preloads while the visible page is still waiting on its dual stream.
        if (protectedRoomId != null && player.isAwaitingDual(protectedRoomId)) {
            PlaybackPerfTracker.recordDualPreloadSkip(protectedRoomId, "idle_protect_wait_dual")
            return
        }
        entries.forEach { (room, slot, source) ->
            if (pagerDragging || token != idleCounter) return
            val view = pager.textureViewAt(slot)
            if (view == null) {
                PlaybackPerfTracker.recordDualPreloadSkip(room.roomId, "idle_no_texture")
                return@forEach
            }
            player.preload(room, view, source)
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
        if (delayMs > 0) delay(delayMs)
        // Recheck after the delay because paging or the token may have changed meanwhile.
        if (!matches(pagerDragging, pageIndex, currentIndex, token == idleCounter)) return
        withContext(Dispatchers.Main) {
            idlePreload(pageIndex, token, entries)
        }
    }

}
