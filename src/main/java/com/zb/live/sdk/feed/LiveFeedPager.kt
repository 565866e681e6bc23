/*
 * Shows a vertical, full-height feed of live rooms using three reused cover views for the
 * previous, current and next room, each shifted by translationY as the page offset changes. Touch
 * moves build a drag offset, and finishDrag turns it into a 220 ms settle animation. When that
 * lands, the views rotate so the center slot again holds the room at pageIndex, and only the newly
 * exposed edge slot is rebound. updateCovers picks a cover, blur mask or blank state for each slot
 * from the readiness and mask callbacks, and logs changes against coverStates, which rotates
 * together with the views. Offsets and scroll events need pageHeight above zero.
 */
package com.zb.live.sdk.feed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import live.feed.Counter
import live.feed.CoverStyle
import live.feed.LiveCoverView
import live.feed.LiveFeedRoom
import live.feed.MaskPolicy
import live.feed.PlaybackPerfTracker.INSTANCE as PlaybackPerfTracker
import kotlin.math.abs

class LiveFeedPager(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    /**
     * Callbacks for the host; onPageScroll's phase is "drag", "settle" or "idle" as produced by
     * this class.
     */
    interface Listener {
        fun onPageScroll(index: Int, offset: Float, pageHeight: Int, phase: String)
        fun onPageSettled(index: Int, room: LiveFeedRoom)
        fun onRoomTap(room: LiveFeedRoom)
        fun onPreloadRequested(room: LiveFeedRoom, direction: Int)
        fun onDragStateChanged(dragging: Boolean)
        fun onPullRefresh()
    }

    /**
     * Array position is the slot: 0 is above (previous room), 1 is the visible page, 2 is below
     * (next room). Entries are reordered by rotate, so a given view does not keep its slot.
     */
    private val covers = arrayOf(
        LiveCoverView(context),
        LiveCoverView(context),
        LiveCoverView(context)
    )

    var listener: Listener? = null
    var scrollEnabled: Boolean = true
    var pullRefreshEnabled: Boolean = true
    private var rooms: List<LiveFeedRoom> = emptyList()
    /**
     * Index into rooms of the room shown in slot 1; kept in 0..lastIndex whenever rooms is
     * non-empty.
     */
    private var pageIndex = 0
    private var pageHeight = 0
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Pull-to-refresh distance collected during a drag at page 0, capped at 128 px; finishDrag
     * fires refresh at 64 px or more.
     */
    private var dragOverscroll = 0f

    /**
     * 中心 slot 未就绪时按 "center_wait" 而非 "center_no_stream" 记录；变化时上报 [PlaybackPerfTracker]。
     */
    var keepCoversVisible: Boolean = false
        set(value) {
            // Skipping equal values avoids a duplicate tracker record and a needless cover pass.
            if (field == value) return
            field = value
            PlaybackPerfTracker.recordKeepCovers(value)
            updateCovers()
        }

    /**
     * 等待画面样式，绑定 slot 时传给封面；默认 [CoverStyle.BLANK_LOADING]。
     */
    var coverWaitStyle: CoverStyle = CoverStyle.BLANK_LOADING
        set(value) {
            if (field == value) return
            field = value
            updateCovers()
        }

    /**
     * Vertical shift of the center page in px; negative means it is moving up toward the next
     * room. Held in -pageHeight..pageHeight by clampOffset and the settle targets.
     */
    var pageOffset = 0f
        private set

    /** 可选：按 roomId 查询邻位流是否已就绪。 */
    var neighborVideoReady: ((String) -> Boolean)? = null

    /** 按 roomId 查询中心流是否已就绪。 */
    var centerStreamReady: ((String) -> Boolean)? = null

    /** 门票流的遮罩状态；有结果时参与 blur mask 判定。 */
    var ticketVideoMaskState: ((String) -> Boolean?)? = null

    private var dragging = false
    /**
     * 1 when the finger last moved up (toward the next room), -1 when it moved down, 0 before any
     * move in the gesture.
     */
    private var dragDirection = 0
    /**
     * Limits onPreloadRequested to once per gesture; cleared on each down and in finishDrag.
     */
    private var preloadRequested = false
    private var animator: ValueAnimator? = null
    private var downX = 0f
    private var downY = 0f
    private var lastY = 0f

    /**
     * Supplies the token captured by animateTo; cancelAnimation increments it, and the token is
     * checked in onAnimationEnd.
     */
    private val counter = Counter()

    /** Last cover visibility applied per slot; -1 = not applied yet. */
    private val coverStates: IntArray = IntArray(3) { -1 }

    init {
        clipChildren = true
        covers.forEach { addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
    }

    /**
     * Index is a slot position, not a room index, because covers rotate; returns null outside
     * 0..2.
     */
    fun textureAt(index: Int) = covers.getOrNull(index)?.textureView
    @JvmName("getTextureViewAt") fun textureViewAt(index: Int) = textureAt(index)

    // ------------------------------------------------------------------
    // Data binding
    // ------------------------------------------------------------------

    fun setRooms(rooms: List<LiveFeedRoom>, selectedIndex: Int) {
        // Stops any running settle first so its onEnd cannot slide the pager over the new list.
        cancelAnimation()
        this.rooms = rooms
        // Out-of-range selections are clamped, e.g. 3 rooms with selectedIndex 7 gives page 2; an
        // empty list gives 0.
        pageIndex = if (rooms.isEmpty()) 0 else selectedIndex.coerceIn(0, rooms.lastIndex)
        pageOffset = 0f; dragOverscroll = 0f
        dragging = false; dragDirection = 0; preloadRequested = false
        bindAllSlots()
        updateCovers()
        notifyIdle()
        requestLayout()
    }

    fun jumpTo(index: Int) {
        // Unlike setRooms, an empty list leaves all state as it was.
        if (rooms.isEmpty()) return
        cancelAnimation()
        pageIndex = index.coerceIn(0, rooms.lastIndex)
        pageOffset = 0f; dragOverscroll = 0f
        dragging = false; dragDirection = 0; preloadRequested = false
        bindAllSlots()
        updateCovers()
        applyOffsets()
        notifyIdle()
    }

    fun alignTo(index: Int) = jumpTo(index)

    fun redraw() = updateCovers()

    fun refresh() = redraw()

    /** Replace one room if it has the same id as the room at [index]. */
    fun replaceRoom(index: Int, room: LiveFeedRoom) {
        // A room whose id differs from the one at index is ignored, so a stale update cannot
        // overwrite a room that moved.
        if (index !in rooms.indices || rooms[index].roomId != room.roomId) return
        // A new list is built rather than changing the old one in place.
        rooms = rooms.toMutableList().also { it[index] = room }
        bindAllSlots()
        updateCovers()
    }

    fun updateRoom(index: Int, room: LiveFeedRoom) = replaceRoom(index, room)

    /**
     * Empty input returns early, so no slot is rebound and no cover pass runs.
     */
    fun appendRooms(added: List<LiveFeedRoom>) {
        if (added.isEmpty()) return
        rooms = rooms + added
        // Appending changes which room follows pageIndex and, on a list that was empty, the room at
        // it; slot 0 keeps its binding.
        if (rooms.size == added.size) bindSlot(1, pageIndex)
        // The slot below may have been empty before the append, e.g. on the last page, so it is
        // always rebound.
        bindSlot(2, pageIndex + 1)
        updateCovers()
    }

    fun addRooms(added: List<LiveFeedRoom>) = appendRooms(added)

    /**
     * Animate [pageOffset] to [target] with a 220 ms ValueAnimator,
     * guarded by [Counter] so a cancelled/superseded animation can't fire [onEnd].
     */
    fun animateTo(target: Float, phase: String, onEnd: () -> Unit) {
        cancelAnimation()
        // Read before the animator exists, so a later cancelAnimation moves the counter past this
        // token.
        val token = counter.count
        val anim = ValueAnimator.ofFloat(pageOffset, target).apply {
            duration = 220
            addUpdateListener {
                pageOffset = it.animatedValue as Float
                applyOffsets()
                // Each frame reports the caller's phase; applyOffsets suppresses its own "drag"
                // report while an animator is set.
                notifyPageScroll(phase)
            }
            addListener(object : AnimatorListenerAdapter() {
                var cancelled = false
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
                override fun onAnimationEnd(animation: Animator) {
                    // The identity check keeps an older animator's end from clearing a newer one.
                    if (counter.isCurrent(token, cancelled) && this@LiveFeedPager.animator === animation) {
                        this@LiveFeedPager.animator = null
                        onEnd()
                    }
                }
            })
        }
        animator = anim
        anim.start()
    }

    // ------------------------------------------------------------------
    // State accessors
    // ------------------------------------------------------------------

    val currentPage: Int get() = pageIndex

    /**
     * After rotate(0), the old center becomes slot 0 and the old next becomes slot 1. The old
     * previous view moves to slot 2 and is rebound to pageIndex + 1. coverStates rotates the same
     * way, so each record follows its view.
     */
    private fun slideForward() {
        pageIndex++
        rotate(0); coverStates.rotate(0)
        bindSlot(2, pageIndex + 1)
        covers[0].showCover(false); coverStates[0] = 0
        covers[2].showCover(false); coverStates[2] = 0
        // Hides the new center cover unless its stream is already ready; with no room at slot 1 it
        // does nothing.
        resetCenterCover()
    }

    /**
     * Mirror of slideForward: the old center goes to slot 2 and the recycled view at slot 0 is
     * rebound to pageIndex - 1.
     */
    private fun slideBackward() {
        pageIndex--
        rotate(2); coverStates.rotate(2)
        bindSlot(0, pageIndex - 1)
        covers[2].showCover(false); coverStates[2] = 0
        covers[0].showCover(false); coverStates[0] = 0
        resetCenterCover()
    }

    private fun resetCenterCover() {
        // A null callback or a false result means not ready, so the cover is hidden.
        if (centerStreamReady?.invoke(roomAtSlot(1)?.roomId ?: return) == true) return
        covers[1].showCover(false); coverStates[1] = 0
    }

    fun settleTo(index: Int, animated: Boolean) {
        if (rooms.isEmpty()) return
        val next = index.coerceIn(0, rooms.lastIndex)
        if (next == pageIndex) return
        cancelAnimation()
        val direction = next - pageIndex
        // Only a one-page step is animated, e.g. 3 to 4 slides up by pageHeight. A jump such as 3
        // to 6, or any non-animated call, rebinds all slots in place.
        if (animated && abs(direction) == 1) {
            val forward = direction > 0
            // Forward moves the pages up, so the target is negative; backward moves them down.
            val target = if (forward) -pageHeight.toFloat() else pageHeight.toFloat()
            animateTo(target, "settle") {
                if (forward) slideForward() else slideBackward()
                pageOffset = 0f; applyOffsets(); updateCovers()
                rooms.getOrNull(pageIndex)?.let { listener?.onPageSettled(pageIndex, it) }
                notifyIdle()
            }
        } else {
            pageIndex = next; pageOffset = 0f; bindAllSlots(); updateCovers(); applyOffsets()
            notifyIdle()
            rooms.getOrNull(pageIndex)?.let { listener?.onPageSettled(pageIndex, it) }
        }
    }

    // ------------------------------------------------------------------
    // View lifecycle
    // ------------------------------------------------------------------

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        // True while no usable height has been seen, so slots are bound again once a real size
        // arrives.
        val wasZero = pageHeight <= 0
        pageHeight = h
        if (wasZero && h > 0) {
            // First valid height: rebind all slots and refresh the covers.
            bindAllSlots()
            updateCovers()
        }
        applyOffsets()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Fallback in case layout runs before onSizeChanged has recorded a height.
        if (pageHeight <= 0) pageHeight = height
        applyOffsets()
    }

    // ------------------------------------------------------------------
    // Touch
    // ------------------------------------------------------------------

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!scrollEnabled) return false
        // A single room with pull-to-refresh off has nothing to drag, so touches pass to children.
        if (!hasMultiplePages() && !canPullRefresh()) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Ending rather than cancelling lets a running settle reach its target. Its onEnd
                // still runs if the Counter check passes.
                animator?.end()
                downX = ev.x; downY = ev.y; lastY = ev.y
                dragging = false; dragDirection = 0; preloadRequested = false
                dragOverscroll = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY; val dx = ev.x - downX
                // Steals the gesture only for clearly vertical movement, e.g. slop 8, dy 20, dx 15
                // gives 20 > 16.5, so it intercepts.
                if (!dragging && abs(dy) > touchSlop && abs(dy) > abs(dx) * 1.1f) {
                    dragging = true; updateCovers(); listener?.onDragStateChanged(true)
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!scrollEnabled) return false
        if (!hasMultiplePages() && !canPullRefresh()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animator?.end()
                downX = event.x; downY = event.y; lastY = event.y
                dragging = false; dragDirection = 0; preloadRequested = false
                dragOverscroll = 0f
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Works from the last event, not from the down point, so each move adds only its
                // own step to pageOffset.
                val deltaY = event.y - lastY; lastY = event.y
                if (!dragging) {
                    // Movement within the slop is consumed without moving the pages, so it can
                    // still count as a tap.
                    if (abs(event.y - downY) <= touchSlop) return true
                    dragging = true; updateCovers(); listener?.onDragStateChanged(true)
                }
                if (deltaY != 0f) {
                    when {
                        // With a single page and pull-to-refresh on, upward movement is ignored.
                        !hasMultiplePages() && canPullRefresh() && deltaY < 0f -> Unit
                        // At page 0 a downward pull collects refresh distance; clampOffset would
                        // hold pageOffset at 0 there anyway.
                        canPullRefresh() && deltaY > 0f && pageOffset >= 0f -> {
                            dragOverscroll = (dragOverscroll + deltaY).coerceAtMost(128f)
                        }
                        else -> {
                            dragOverscroll = 0f
                            // Finger moving up (negative deltaY) means heading to the next room,
                            // direction 1.
                            dragDirection = when { deltaY < 0f -> 1; deltaY > 0f -> -1; else -> dragDirection }
                            pageOffset = clampOffset(pageOffset + deltaY)
                            applyOffsets()
                            // Asks once per gesture for the room in the drag direction, if that
                            // room exists.
                            if (hasMultiplePages()) requestNeighborPreload()
                        }
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) {
                    val moved = abs(event.y - downY) >= touchSlop || abs(event.x - downX) >= touchSlop
                    // A cancel never counts as a tap, and neither does an up after moving at least
                    // the slop on either axis.
                    if (event.actionMasked == MotionEvent.ACTION_UP && !moved) {
                        rooms.getOrNull(pageIndex)?.let { listener?.onRoomTap(it) }
                    }
                    return true
                }
                finishDrag()
                return true
            }
        }
        return false
    }

    // ------------------------------------------------------------------
    // Internal
    // ------------------------------------------------------------------

    private fun applyOffsets() {
        // Without a height the translations would be meaningless, so only the center view is
        // shown.
        if (pageHeight <= 0) {
            covers.forEachIndexed { i, c -> c.visibility = if (i == 1) VISIBLE else GONE }
            return
        }
        // Example with pageHeight 1000 and pageOffset -300: slots get -1300, -300 and 700, so the
        // next page is 300 px into view.
        covers[0].translationY = -pageHeight + pageOffset
        covers[1].translationY = pageOffset
        covers[2].translationY = pageHeight + pageOffset
        // During a settle the animator reports with its own phase, so "drag" is only sent for
        // finger-driven moves.
        if (dragging && animator == null) {
            notifyPageScroll("drag")
        }
    }

    private fun updateCovers() {
        val centerRoom = roomAtSlot(1)
        // Computed once per pass and used as a gate for the neighbor slots while dragging.
        val centerReady = centerRoom != null && centerStreamReady?.invoke(centerRoom.roomId) == true
        val centerReadyWhileDragging = centerReady && dragging
        covers.forEachIndexed { slot, cover ->
            val room = roomAtSlot(slot)
            // Edge slots past either end of the list are hidden but still take up layout space.
            if (room == null) { cover.visibility = INVISIBLE; return@forEachIndexed }
            cover.visibility = VISIBLE
            if (!room.isLive) {
                coverStates[slot] = 0
                cover.clearBlurMask()
                cover.showCover(false)
                return@forEachIndexed
            }
            val isCenter = slot == 1
            // True once the RTC side has reported this room's mask state, masked or not.
            val hasTicketState = ticketVideoMaskState?.invoke(room.roomId) != null
            // When no mask is wanted, the slot shows a blur mask or a hidden cover, logging only a
            // change to state 0.
            val wantsMask = MaskPolicy.isMasked(room.ticketShowStatus, isCenter, hasTicketState)
            if (!wantsMask) {
                if (coverStates[slot] != 0) {
                    coverStates[slot] = 0
                    val reason = if (isCenter) "ticket_mask_pending" else "ticket_drag_guard"
                    PlaybackPerfTracker.recordSlotCover(slot, room.roomId, false, reason)
                }
                if (MaskPolicy.useBlurMask(Build.VERSION.SDK_INT, room.ticketShowStatus, isCenter, hasTicketState)) {
                    cover.showBlurMask()
                } else {
                    cover.showCover(false)
                }
                return@forEachIndexed
            }
            cover.clearBlurMask()
            // While dragging with a ready center, a neighbor whose stream is not ready is forced
            // blank instead of showing a cover.
            if (centerReadyWhileDragging && !isCenter) {
                val neighborOk = neighborVideoReady?.invoke(room.roomId) == true
                if (!neighborOk) {
                    if (coverStates[slot] != 0) {
                        coverStates[slot] = 0
                        PlaybackPerfTracker.recordSlotCover(slot, room.roomId, false, "drag_blank_neighbor")
                    }
                    cover.showCover(false)
                    return@forEachIndexed
                }
                // Recorded on every pass that reaches here, not only on a state change.
                PlaybackPerfTracker.recordSlotCover(slot, room.roomId, true, "drag_neighbor_ready")
            }
            val reason = when {
                slot == 1 && centerReady -> "center"
                slot == 1 && (keepCoversVisible || dragging) -> "center_wait"
                slot == 1 -> "center_no_stream"
                neighborVideoReady?.invoke(room.roomId) == true -> "neighbor_ready"
                else -> "cover"
            }
            // Only a ready center or a ready neighbor shows its cover; all other reasons leave it
            // hidden.
            val coverVisible = reason == "center" || reason == "neighbor_ready"
            val coverState = if (coverVisible) 1 else 0
            if (coverStates[slot] != coverState) {
                coverStates[slot] = coverState
                // Any hidden center is logged as center_wait_blank_loading, whichever center
                // reason was chosen.
                val labeledReason = if (!coverVisible && slot == 1) "center_wait_blank_loading" else reason
                PlaybackPerfTracker.recordSlotCover(slot, room.roomId, coverVisible, labeledReason)
            }
            cover.showCover(coverVisible)
        }
    }

    private fun bindAllSlots() {
        bindSlot(0, pageIndex - 1); bindSlot(1, pageIndex); bindSlot(2, pageIndex + 1)
    }

    /**
     * Indexes outside the list bind null, which is how the edge slots get emptied.
     */
    private fun bindSlot(slot: Int, roomIndex: Int) {
        covers[slot].bind(rooms.getOrNull(roomIndex), coverWaitStyle)
    }

    private fun roomAtSlot(slot: Int): LiveFeedRoom? = when (slot) {
        0 -> rooms.getOrNull(pageIndex - 1); 1 -> rooms.getOrNull(pageIndex); 2 -> rooms.getOrNull(pageIndex + 1); else -> null
    }

    private fun rotate(direction: Int) { rotatePair(covers, direction) }
    private fun rotatePair(views: Array<LiveCoverView>, direction: Int) {
        // Direction 0 shifts left (0←1←2, old 0 wraps to 2); any other value shifts right (old 2
        // wraps to 0).
        if (direction == 0) { val t = views[0]; views[0] = views[1]; views[1] = views[2]; views[2] = t }
        else { val t = views[2]; views[2] = views[1]; views[1] = views[0]; views[0] = t }
    }
    private fun IntArray.rotate(direction: Int) {
        if (direction == 0) { val t = this[0]; this[0] = this[1]; this[1] = this[2]; this[2] = t }
        else { val t = this[2]; this[2] = this[1]; this[1] = this[0]; this[0] = t }
    }

    private fun notifyPageScroll(phase: String) {
        if (pageHeight > 0) listener?.onPageScroll(pageIndex, pageOffset, pageHeight, phase)
    }
    /**
     * Reports offset 0 with phase "idle" whatever pageOffset holds, and only once a height is
     * known.
     */
    private fun notifyIdle() { if (pageHeight > 0) listener?.onPageScroll(pageIndex, 0f, pageHeight, "idle") }
    private fun hasMultiplePages() = rooms.size > 1
    /**
     * Refresh is offered only on the first page and only while scrolling is enabled.
     */
    private fun canPullRefresh() = pullRefreshEnabled && pageIndex == 0 && scrollEnabled

    private fun cancelAnimation() {
        // Incrementing before cancel means the cancelled animator's end callback sees an outdated
        // token.
        counter.increment(); animator?.cancel(); animator = null
    }

    private fun clampOffset(offset: Float): Float {
        // Example with pageHeight 1000 at page 0 of 5: range -1000..0, so a downward drag stays at
        // 0.
        val minOffset = if (hasMultiplePages() && pageIndex < rooms.lastIndex) -pageHeight.toFloat() else 0f
        val maxOffset = if (hasMultiplePages() && pageIndex > 0) pageHeight.toFloat() else 0f
        return offset.coerceIn(minOffset, maxOffset)
    }

    private fun requestNeighborPreload() {
        if (preloadRequested || dragDirection == 0) return
        val target = rooms.getOrNull(pageIndex + dragDirection) ?: return
        preloadRequested = true
        listener?.onPreloadRequested(target, dragDirection)
    }

    private fun finishDrag() {
        preloadRequested = false
        // Refresh takes priority over paging; the pager stays on its page and no settle animation
        // runs.
        if (canPullRefresh() && dragOverscroll >= 64f) {
            dragOverscroll = 0f; listener?.onPullRefresh(); dragging = false
            updateCovers(); listener?.onDragStateChanged(false); notifyIdle(); return
        }
        dragOverscroll = 0f
        // A move beyond 15% of the height commits, e.g. pageHeight 1000 gives 150, so -200 goes
        // forward and -100 springs back.
        val threshold = pageHeight * 0.15f
        when {
            pageOffset <= -threshold && pageIndex < rooms.lastIndex -> {
                animateTo(-pageHeight.toFloat(), "settle") {
                    // dragging stays true until the settle lands, which keeps the neighbor cover
                    // rules in force during the animation.
                    dragging = false; listener?.onDragStateChanged(false)
                    slideForward(); pageOffset = 0f; applyOffsets(); updateCovers()
                    rooms.getOrNull(pageIndex)?.let { listener?.onPageSettled(pageIndex, it) }
                    notifyIdle()
                }
            }
            pageOffset >= threshold && pageIndex > 0 -> {
                animateTo(pageHeight.toFloat(), "settle") {
                    dragging = false; listener?.onDragStateChanged(false)
                    slideBackward(); pageOffset = 0f; applyOffsets(); updateCovers()
                    rooms.getOrNull(pageIndex)?.let { listener?.onPageSettled(pageIndex, it) }
                    notifyIdle()
                }
            }
            else -> {
                // The snap-back still reports onPageSettled for the unchanged page.
                animateTo(0f, "settle") {
                    dragging = false; listener?.onDragStateChanged(false)
                    pageOffset = 0f; applyOffsets(); updateCovers()
                    rooms.getOrNull(pageIndex)?.let { listener?.onPageSettled(pageIndex, it) }
                    notifyIdle()
                }
            }
        }
    }

    companion object
}
