package com.zb.live.sdk.feed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.feed.CoverImageCache
import live.feed.FeedSourceContext
import live.feed.FeedSourceContext.DISCOVER_FEED
import live.feed.FeedSourceContext.FOLLOWING
import live.feed.FeedSourceContext.FOLLOW_RECOMMEND
import live.feed.FeedSourceContext.RECOMMEND
import live.feed.LiveFeedRepo
import live.feed.LiveFeedRoom
import live.feed.PlaybackPerfTracker
import live.feed.RecommendPage
import live.feed.RoomMerger
import logging.LiveLogger
import sdk.runtime.SdkRuntime
import app.live.coordinator.CoordinatorMode

internal class LiveFeedController {
    suspend fun checkRecommendPreviewStatus(room: LiveFeedRoom, index: Int, settleCounter: Int) {
        // A failed token refresh is ignored. The status fetch still runs, and its own failure is
        // logged.
        runCatching { SdkRuntime.authService.ensureValidAccessToken() }
        val status = runCatching { LiveFeedRepo.fetchAccessStatus(room.roomId) }
        status
            .onFailure { err ->
                LiveLogger.error("LiveFeed", "access-status failed room=${room.roomId}: ${err.message}")
            }.onSuccess { access ->
                if (access) return@onSuccess
                withContext(Dispatchers.Main) {
                    // Drops the result if the user settled on another room while the status
                    // request was in flight.
                    if (settleCounter != getSettleCounter()) return@withContext
                    val currentMode = getModeSupplier()?.invoke()
                    if (currentMode != CoordinatorMode.FEED) return@withContext
                    if (getFeedType() != RECOMMEND) return@withContext
                    val currentRoom = rooms.getOrNull(index) ?: return@withContext
                    // Acts only if the same live room is still at the current index, so a list
                    // change or scroll during the request cannot close the wrong room.
                    if (getCurrentIndex() != index || currentRoom.roomId != room.roomId || !currentRoom.isLive) {
                        return@withContext
                    }
                    PlaybackPerfTracker.recordEvent(
                        name = "recommend_access_status",
                        roomId = room.roomId,
                        detail = "index=$index"
                    )
                    // The settle callback runs only when markRoomClosed returns true.
                    if (markRoomClosed(room.roomId)) {
                        getOnRoomSettle()?.invoke(rooms[index], index)
                    }
                }
            }
    }

    suspend fun loadMore(page: Int, cursor: String?, generation: Int, feedType: FeedSourceContext, keys: Set<String>) {
        runCatching { SdkRuntime.authService.ensureValidAccessToken() }
        var nextPage = page
        var nextCursor = cursor
        var chased = 0
        while (true) {
            // Checked before each fetch so a stale chase stops without another request.
            if (!isRequestCurrent(generation, feedType)) return
            val result = runCatching {
                when (feedType) {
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
                    // chased counts the pages fetched in this call and is passed to
                    // shouldPrefetch.
                    chased++
                    if (RoomMerger.shouldPrefetch(newRooms.size, response.hasMore, chased)) {
                        // The next page comes from the server's page number, not the requested
                        // one. Nothing is published for a skipped page.
                        nextPage = response.page + 1
                        nextCursor = response.poolToken
                        return@onSuccess
                    }
                    val filtered = response.copy(rooms = newRooms)
                    withContext(Dispatchers.Main) {
                        if (!isRequestCurrent(generation, feedType)) return@withContext
                        setLoadingMore(false)
                        // Only the recommend feed pages by pool token.
                        if (feedType == RECOMMEND) {
                            setCursor(filtered.poolToken)
                        }
                        setPageIndex(filtered.page)
                        setHasMore(filtered.hasMore)
                        if (filtered.rooms.isNotEmpty()) {
                            appendRooms(filtered.rooms)
                        }
                    }
                    // Exits the loop after one page is published.
                    return
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    // Cancellation is rethrown above so runCatching does not swallow it. Any other
                    // failure clears the loading flag and ends the chase.
                    withContext(Dispatchers.Main) {
                        if (!isRequestCurrent(generation, feedType)) return@withContext
                        setLoadingMore(false)
                    }
                    LiveLogger.error("LiveFeed", "loadMore failed context=$feedType page=$nextPage")
                    return
                }
        }
    }

    suspend fun prefetchNeighbors(covers: List<String>, index: Int) {
        CoverImageCache.prefetch(covers)
        LiveLogger.info("LiveFeed", "prefetch covers around index=$index count=${covers.size}")
    }

    suspend fun applyRecommendRefresh(generation: Int, silent: Boolean, page: RecommendPage) {
                withContext(Dispatchers.Main) {
                    if (!isRequestCurrent(generation, RECOMMEND)) return@withContext
                    // A silent refresh leaves the cover and loading indicators unchanged.
                    if (!silent) {
                        setCoverPending(false)
                        onLoadingChanged?.invoke(false)
                    }
                    setCursor(page.poolToken)
                    setPageIndex(page.page)
                    setHasMore(page.hasMore)
                    if (page.rooms.isNotEmpty()) {
                        val pick = findInitialIndex(page.rooms)
                        replaceRooms(page.rooms, pick)
                        onListChanged?.invoke(page.rooms, page.hasMore, getPageIndex())
                        // The current index is reset before settling, so no earlier index equals
                        // pick.
                        setCurrentIndex(-1)
                        settleRoom(pick, page.rooms[pick], activate = true)
                    } else {
                        replaceRooms(page.rooms)
                        onListChanged?.invoke(page.rooms, page.hasMore, getPageIndex())
                        setCurrentIndex(-1)
                        player.stopPlayback()
                        LiveLogger.error("LiveFeed", "recommend empty")
                    }
                }
    }
}
