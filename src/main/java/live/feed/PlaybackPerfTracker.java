/*
 * Measures how long a feed swipe takes to show a live room, and writes each step as a tagged
 * key=value log line. recordSettle starts a cycle by stamping settleAt. The preload, join,
 * promote, first-frame, first-audio and cover-peel calls then fill shared static timestamps, and
 * recordSummary grades them whenever a frame arrives or the cover is peeled. Every timestamp uses
 * elapsedRealtime milliseconds, where 0 means not reached yet, and any interval that cannot be
 * computed prints as -1. handleRtcLine turns raw RTC log lines into the same record calls. All
 * output passes through log(), which drops it when the logger is disabled, but most timestamp
 * updates still run.
 */
package live.feed;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logging.LiveLogger;

/**
 * 首屏与切房体感性能追踪（输出 RTC_PERF / METRIC 日志行）。
 *
 * 原则：
 * - 滑动 settle 即计时起点；预加载/join 不重置 settle。
 * - 有声不等于有画：first_audio 不剥离黑幕，只用于对比 audio_before_video 与 summary。
 * - 黑幕剥离只记录一次，由 slot 揭示、keep_covers=false 或 settle 时已就绪触发。
 */
public final class PlaybackPerfTracker {

    /**
     * Single shared instance. All tracking state is static, so every caller reads and changes the
     * same cycle.
     */
    public static final PlaybackPerfTracker INSTANCE = new PlaybackPerfTracker();

    /**
     * Time of the latest settle, or 0 when there is none; while it is 0, every settle-relative
     * interval returns -1.
     */
    public static volatile long settleAt;
    /**
     * Room of the latest settle. Once it is non-empty, first-frame, first-audio and
     * ready-on-settle events for any other room count as warm rooms and change no state.
     */
    public static volatile String settleRoomId = "";
    /**
     * Holds -1 before the first settle and again after reset.
     */
    public static volatile int settleIndex = -1;

    /**
     * Milestone stamps for the current cycle. A value of 0 means the milestone is not reached, and
     * elapsedBetween and elapsedSinceSettle report -1 for it. clearTimestamps zeroes all six.
     */
    public static volatile long preloadAt;
    public static volatile long joinAt;
    public static volatile long promoteAt;
    public static volatile long firstFrameAt;
    public static volatile long firstAudioAt;
    public static volatile long coverPeelAt;

    /** 当前追踪周期对应的房间（settle 到同一房间时保留预加载/join 时间戳） */
    public static volatile String currentRoomId = "";

    /**
     * settleSeq counts every settle and is never reset. perfSeq copies it at each settle, so all
     * RTC_PERF lines of one cycle share one seq value.
     */
    public static volatile int settleSeq;
    public static volatile int perfSeq;
    /**
     * Start of a room-closed flow. A value of 0 means none is pending, which makes postDt -1 in
     * recordRoomClosed.
     */
    public static volatile long roomClosedAt;
    public static volatile long lastSettleAt;

    public void recordFeedVisibility(boolean visible) {
        // describeDt appends the age of the current settle, e.g. dt=120ms, or dt=-1ms before any
        // settle.
        log("FEED_VISIBILITY visible=" + visible + " " + describeDt());
    }

    public void recordFeedTabResumedSkip(String reason) {
        log("FEED_TAB_RESUMED_SKIP reason=" + reason + " " + describeDt());
    }

    /**
     * Alias that writes the same FEED_TAB_RESUMED_SKIP line.
     */
    public void recordFeedTabResumeSkipped(String reason) { recordFeedTabResumedSkip(reason); }

    public void recordFeedTabResumed(String roomId, int playIndex) {
        log("FEED_TAB_RESUMED index=" + playIndex + " room=" + roomId + " " + describeDt());
    }

    public void recordPagerDrag(boolean start, int position, float offset, boolean scrollEnabled, String mode) {
        // Returns before the message strings are built when logging is off.
        if (!isEnabled()) {
            return;
        }
        // A blank mode prints as "-" so that a token always follows mode=.
        String src = StringsKt.isBlank(mode) ? "-" : mode;
        if (start) {
            // The int cast truncates the offset toward zero, so 0.97 prints as 0 and -0.6 also
            // prints as 0.
            log("PAGER_DRAG_START idx=" + position + " offset=" + ((int) offset) + " scroll=" + scrollEnabled + " mode=" + src + " " + describeDt());
        } else {
            log("PAGER_DRAG_END idx=" + position + " offset=" + ((int) offset) + " mode=" + src + " " + describeDt());
        }
    }

    public void recordPagerDragPreload(String roomId, int direction) {
        log("PAGER_DRAG_PRELOAD room=" + roomId + " dir=" + direction + " " + describeDt());
    }

    public void recordKeepCovers(boolean keep) {
        log("PAGER_KEEP_COVERS keep=" + keep + " " + describeDt());
        // Turning covers off counts as the peel only when no peel is recorded yet and both a
        // settle and a first frame exist. For example, keep=false before the first frame logs the
        // line but leaves coverPeelAt at 0.
        if (!keep && coverPeelAt <= 0L && settleAt > 0L && firstFrameAt > 0L) {
            recordCoverPeel("keep_covers_false");
        }
    }

    public void recordFeedNavContext(FeedSourceContext context, int listSize, String startRoomId) {
        log("FEED_NAV_CONTEXT ctx=" + context.getLabel() + " size=" + listSize + " start=" + startRoomId + " " + describeDt());
    }

    /**
     * Alias that writes the FEED_NAV_CONTEXT line.
     */
    public void recordPoolApply(FeedSourceContext context, int listSize, String startRoomId) { recordFeedNavContext(context, listSize, startRoomId); }

    public void recordLoadMore(FeedSourceContext context, int page, int added, int listSize, boolean hasMore) {
        log("POOL_LOAD_MORE ctx=" + context.getLabel() + " page=" + page + " added=" + added + " total=" + listSize + " hasMore=" + hasMore + " " + describeDt());
    }

    public void recordEnterRoom(String source, String roomId) {
        // Prints the absolute elapsedRealtime instead of a settle delta.
        log("ENTER_ROOM source=" + source + " room=" + roomId + " t=" + SystemClock.elapsedRealtime());
    }

    public void recordExitToFeed(String roomId, boolean keepPlayback) {
        log("EXIT_TO_FEED room=" + roomId + " keepPlayback=" + keepPlayback);
        // Leaving to the feed ends the cycle. reset clears the settle fields and all milestones,
        // so intervals print -1 until the next recordSettle.
        reset();
    }

    public void recordFeedSettle(int settleIndex, String targetRoomId, String primary, String secondary,
            boolean streamReady, boolean keepCovers, List<String> warmRooms) {
        // Only logs the feed's settle decision and changes no timing state. A null primary or
        // secondary prints as empty, and warmRooms prints in List.toString form, e.g. [a, b].
        log("FEED_SETTLE index=" + settleIndex + " target=" + targetRoomId
                + " primary=" + (primary != null ? primary : "")
                + " secondary=" + (secondary != null ? secondary : "")
                + " warms=" + warmRooms
                + " streamReady=" + streamReady + " keepCovers=" + keepCovers
                + " " + describeDt());
    }

    public void recordCoordEnter(String roomId, boolean keepPlayback, boolean upgradedInPlace) {
        log("COORD_ENTER room=" + roomId + " switch=" + keepPlayback + " upgradedInPlace=" + upgradedInPlace
                + " t=" + SystemClock.elapsedRealtime());
    }

    public void recordCoordEnterDropped(String roomId, String reason) {
        log("COORD_ENTER_DROPPED room=" + roomId + " reason=" + reason + " t=" + SystemClock.elapsedRealtime());
    }

    public void recordCoordSessionOnly(String roomId, boolean keepPlayback) {
        log("COORD_SESSION_ONLY room=" + roomId + " switch=" + keepPlayback + " t=" + SystemClock.elapsedRealtime());
    }

    public void recordCoordParallelStart(String roomId) {
        log("COORD_PARALLEL_ENTER start room=" + roomId + " t=" + SystemClock.elapsedRealtime());
    }

    public void recordCoordParallelRtcDone(String roomId, boolean upgradedInPlace) {
        log("COORD_PARALLEL_ENTER rtc_done room=" + roomId + " upgradedInPlace=" + upgradedInPlace
                + " t=" + SystemClock.elapsedRealtime());
    }

    public void recordPlayerActivatePreload(String roomId, boolean hit) {
        log("PLAYER_ACTIVATE_PRELOAD room=" + roomId + " hit=" + hit + " " + describeDt());
    }

    public void recordPreloadNext(String roomId) {
        log("PLAYER_PRELOAD_NEXT room=" + roomId + " " + describeDt());
    }

    public void recordPromoteSecondary(String roomId, boolean hit) {
        log("PLAYER_PROMOTE_SECONDARY room=" + roomId + " hit=" + hit + " " + describeDt());
    }

    public void recordPlayPreview(String roomId, String note) {
        log("PLAYER_PLAY_PREVIEW room=" + roomId + " note=" + note + " " + describeDt());
    }

    /** 记录 pager settle，作为计时起点；t 为 elapsedRealtime */
    public void recordSettle(int index, String roomId, String source) {
        // This stamp is the origin of every settle-relative interval in the cycle.
        settleAt = SystemClock.elapsedRealtime();
        settleRoomId = roomId;
        settleIndex = index;
        settleSeq++;
        perfSeq = settleSeq;
        lastSettleAt = settleAt;
        // When the same room was already preloaded, preloadAt and joinAt are kept so that work
        // done before the swipe still counts, and only the post-settle milestones are cleared. For
        // example, a preload of A at 1000 followed by a settle on A at 1400 keeps preloadAt=1000,
        // so preloadAge prints about 400ms.
        if (Intrinsics.areEqual(currentRoomId, roomId) && preloadAt > 0L) {
            promoteAt = 0L;
            firstFrameAt = 0L;
            firstAudioAt = 0L;
            coverPeelAt = 0L;
        } else {
            // A different room, or no preload yet, starts from a fully cleared set of timestamps.
            clearTimestamps();
        }
        // Assigned only after the comparison above, which has to see the previous room.
        currentRoomId = roomId;
        log("PAGER_SETTLE seq=" + settleSeq + " index=" + index + " room=" + roomId
                + " source=" + source + " t=" + settleAt);
        // preloadAge and joinAge are measured at this moment, and print "-" when the stamp is 0.
        log("RTC_PERF phase=settle seq=" + perfSeq + " room=" + roomId
                + " preloadAge=" + describeAgeSince(preloadAt)
                + " joinAge=" + describeAgeSince(joinAt)
                + " " + describeDt());
    }

    /** Steps of LivePlayer's settle and upgrade: which rooms hold the primary and secondary channels. */
    public void recordSettleEvent(String phase, String roomId, String primary, String secondary,
            boolean primaryReady, boolean targetReady, String extra) {
        log("SETTLE_EVENT phase=" + phase + " room=" + roomId + " primary=" + primary + " secondary=" + secondary
                + " primaryReady=" + primaryReady + " targetReady=" + targetReady + " " + extra + " " + describeDt());
    }

    /** The feed's delayed check that the settled recommend room is still live. */
    public void recordCheckPreviewStatus(String roomId, String detail) {
        log("CHECK_PREVIEW_STATUS room=" + roomId + " " + detail + " " + describeDt());
    }

    public void recordBridgeIndexChanged(int playIndex, String roomId) {
        log("BRIDGE_INDEX_CHANGED index=" + playIndex + " room=" + roomId + " " + describeDt());
    }

    public void recordDualPreloadStart(String roomId, int slot, String source) {
        long now = SystemClock.elapsedRealtime();
        // sameSettle is true when a settle with a non-empty room is active.
        boolean sameSettle = settleAt > 0L && settleRoomId.length() > 0;
        boolean primaryMatchesSettle = Intrinsics.areEqual(roomId, settleRoomId);
        // The preload stamp moves only when no settle is active or the preload is for the settled
        // room. A neighbour preload after a settle is logged but leaves the settled room's timing
        // alone. joinAt is cleared so the next join_ok is measured from this preload.
        if (!sameSettle || primaryMatchesSettle) {
            currentRoomId = roomId;
            preloadAt = now;
            joinAt = 0L;
            // Without an active settle, post-settle milestones from an earlier room are cleared.
            // With a settle on this room they stay, because a frame or audio may already have
            // arrived.
            if (!sameSettle) {
                promoteAt = 0L;
                firstFrameAt = 0L;
                firstAudioAt = 0L;
                coverPeelAt = 0L;
            }
        }
        log("DUAL_PRELOAD start room=" + roomId + " slot=" + slot + " source=" + source + " " + describeDt());
        // Uses an absolute t= value rather than describeDt.
        log("RTC_PERF phase=preload_start seq=" + perfSeq + " room=" + roomId + " source=" + source + " t=" + now);
    }

    public void recordDualPreloadSkip(String roomId, String reason) {
        log("DUAL_PRELOAD skip room=" + roomId + " reason=" + reason + " " + describeDt());
    }

    public void recordRtcPromote(String roomId, boolean hit, boolean frameData, int lastUid) {
        // Only a hit moves promoteAt and currentRoomId. A miss still logs, using any earlier
        // promote stamp or -1.
        if (hit) {
            promoteAt = SystemClock.elapsedRealtime();
            currentRoomId = roomId;
        }
        // Example: settleAt=5000 and promoteAt=5180 give settleToPromote=180ms.
        log("RTC_PERF phase=promote seq=" + perfSeq + " room=" + roomId + " hit=" + hit
                + " frame=" + frameData + " uid=" + lastUid
                + " settleToPromote=" + elapsedSinceSettle(promoteAt) + "ms"
                + " preloadToPromote=" + elapsedBetween(preloadAt, promoteAt) + "ms");
    }

    public void recordRtcJoinOk(String roomId) {
        // A join belongs to the cycle when it is for the settled room or the current room, or when
        // no current room is set yet.
        boolean forRoom = Intrinsics.areEqual(roomId, settleRoomId) || Intrinsics.areEqual(roomId, currentRoomId) || currentRoomId.length() == 0;
        // Only the first join after a preload is stamped. Repeated join_ok lines keep the earlier
        // stamp until recordDualPreloadStart clears joinAt. Nothing is stamped while preloadAt is
        // 0.
        if (forRoom && joinAt <= 0L && preloadAt > 0L) {
            if (currentRoomId.length() == 0) {
                currentRoomId = roomId;
            }
            joinAt = SystemClock.elapsedRealtime();
        }
        // Example: preloadAt=2000 and joinAt=2350 give 350. The value is -1 for a foreign room or
        // a missing stamp.
        long preloadToJoin = (forRoom && preloadAt > 0L && joinAt > 0L) ? joinAt - preloadAt : -1L;
        log("RTC_PERF phase=join_ok seq=" + perfSeq + " room=" + roomId
                + " preloadToJoin=" + preloadToJoin + "ms settleDt=" + settleAgeMs() + "ms");
    }

    public void recordRtcStreamLost(String roomId, String reason) {
        log("RTC_STREAM_LOST room=" + roomId + " reason=" + reason + " " + describeDt());
    }

    /** 有声音不等于可剥离黑幕；先于首帧时输出 audio_before_video 警告。 */
    public void recordRtcFirstAudio(String roomId, int uid, String via) {
        // With a settle room set, audio from any other room is only logged with note=warm_ignore
        // and changes no state. Before any settle, every room is accepted.
        if (settleRoomId.length() > 0 && !Intrinsics.areEqual(roomId, settleRoomId)) {
            log("RTC_PERF phase=first_audio seq=" + perfSeq + " room=" + roomId + " uid=" + uid
                    + " via=" + via + " note=warm_ignore settle=" + settleRoomId + " " + describeDt());
            return;
        }
        // Only the earliest audio is stamped; later calls still log first=0 and the stored
        // intervals.
        boolean isFirstAudio = firstAudioAt <= 0L;
        if (isFirstAudio) {
            firstAudioAt = SystemClock.elapsedRealtime();
        }
        log("RTC_PERF phase=first_audio seq=" + perfSeq + " room=" + roomId + " uid=" + uid
                + " via=" + via
                + " first=" + (isFirstAudio ? 1 : 0)
                + " settleToAudio=" + elapsedSinceSettle(firstAudioAt) + "ms"
                + " promoteToAudio=" + elapsedBetween(promoteAt, firstAudioAt) + "ms"
                + " frameYet=" + (firstFrameAt > 0L ? 1 : 0));
        // Warns only on the first audio and only when no frame has been stamped yet.
        if (isFirstAudio && firstFrameAt <= 0L) {
            log("RTC_PERF phase=audio_before_video seq=" + perfSeq + " room=" + roomId
                    + " via=" + via
                    + " WARN cover_may_block_painted_or_pending_frame " + describeDt());
        }
        // 首个音频且黑幕已剥离时刷新 summary（不剥离黑幕）
        if (isFirstAudio && coverPeelAt > 0L) {
            recordSummary("audio_ready");
        }
    }

    public void recordRtcFirstFrame(String roomId, int uid) {
        // Same warm-room filter as for first audio; foreign frames change no state.
        if (settleRoomId.length() > 0 && !Intrinsics.areEqual(roomId, settleRoomId)) {
            log("RTC_PERF phase=first_frame seq=" + perfSeq + " room=" + roomId + " uid=" + uid
                    + " note=warm_ignore settle=" + settleRoomId + " " + describeDt());
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Keeps the earliest frame. Later calls still log, and their intervals use the stored
        // stamp.
        if (firstFrameAt <= 0L) {
            firstFrameAt = now;
        }
        // The grade uses the settle age at this call, which on repeated calls can differ from
        // settleToFrame.
        long settleAge = settleAgeMs();
        // Example grades: 250 gives OK(<300ms), 420 gives WARN(<500ms), 500 gives SLOW(>=500ms),
        // and -1 without a settle gives no_settle.
        String grade = settleAge < 0L ? "no_settle"
                : settleAge < 300L ? "OK(<300ms)"
                : settleAge < 500L ? "WARN(<500ms)"
                : "SLOW(>=500ms)";
        log("RTC_FIRST_FRAME room=" + roomId + " uid=" + uid
                + " settleToFirstFrame=" + settleAge + "ms grade=" + grade);
        // audioBeforeFrame is 1 only when audio was stamped strictly earlier than the stored first
        // frame.
        log("RTC_PERF phase=first_frame seq=" + perfSeq + " room=" + roomId + " uid=" + uid
                + " grade=" + grade
                + " settleToFrame=" + elapsedSinceSettle(firstFrameAt) + "ms"
                + " preloadToFrame=" + elapsedBetween(preloadAt, firstFrameAt) + "ms"
                + " joinToFrame=" + elapsedBetween(joinAt, firstFrameAt) + "ms"
                + " promoteToFrame=" + elapsedBetween(promoteAt, firstFrameAt) + "ms"
                + " audioBeforeFrame=" + (firstAudioAt > 0L && firstAudioAt < firstFrameAt ? 1 : 0));
        // The METRIC line is written only when a settle exists.
        if (settleAge >= 0L) {
            log("METRIC settle_to_first_frame_ms=" + settleAge + " seq=" + settleSeq
                    + " index=" + settleIndex + " room=" + roomId + " grade=" + grade);
        }
        // A summary is written on every accepted frame call, not only on the first one.
        recordSummary("first_frame");
    }

    public void recordRoomFrame(String roomId, String reason) { recordReadyOnSettle(roomId, reason); }

    /** settle 时画面已就绪：补记 first_frame（仅首次）并剥离黑幕 */
    public void recordReadyOnSettle(String roomId, String reason) {
        // Returns without logging for a room other than the settled one.
        if (settleRoomId.length() > 0 && !Intrinsics.areEqual(roomId, settleRoomId)) {
            return;
        }
        // Fills in the room so that the cover_peel and summary lines name it.
        if (currentRoomId.length() == 0) {
            currentRoomId = roomId;
        }
        long now = SystemClock.elapsedRealtime();
        // Backfills a first frame with uid=0 and grade ready_on_settle when no real frame was
        // stamped; audioBeforeFrame is fixed at 0.
        if (firstFrameAt <= 0L) {
            firstFrameAt = now;
            log("RTC_PERF phase=first_frame seq=" + perfSeq + " room=" + roomId
                    + " uid=0 grade=ready_on_settle"
                    + " settleToFrame=" + elapsedSinceSettle(firstFrameAt) + "ms"
                    + " preloadToFrame=" + elapsedBetween(preloadAt, firstFrameAt) + "ms"
                    + " joinToFrame=" + elapsedBetween(joinAt, firstFrameAt) + "ms"
                    + " promoteToFrame=" + elapsedBetween(promoteAt, firstFrameAt) + "ms"
                    + " audioBeforeFrame=0 reason=" + reason);
        }
        // Runs even when a frame was already stamped; recordCoverPeel ignores repeats.
        recordCoverPeel(reason);
    }

    public void recordRtcFirstFrameSkip(String roomId, String expectedRoomId) {
        log("RTC_FIRST_FRAME_SKIP got=" + roomId + " expected=" + expectedRoomId + " " + describeDt());
    }

    public void recordFirstFrameSkip(String roomId, String expectedRoomId) { recordRtcFirstFrameSkip(roomId, expectedRoomId); }

    public void recordRtcPlaybackReady(String roomId, int uid, String via) {
        log("RTC_PLAYBACK_READY room=" + roomId + " uid=" + uid + " via=" + via + " " + describeDt());
    }

    public void recordDualFirstFrame(String roomId, int pagerIndex) {
        log("RTC_DUAL_FIRST_FRAME room=" + roomId + " pagerIndex=" + pagerIndex + " " + describeDt());
    }

    /** 记录首次黑幕剥离并输出 summary */
    public void recordCoverPeel(String reason) {
        // Records at most once per cycle. coverPeelAt is cleared only by recordSettle, by a
        // preload without a settle, or by reset. Later triggers return without a log line.
        if (coverPeelAt > 0L) {
            return;
        }
        coverPeelAt = SystemClock.elapsedRealtime();
        // room= uses currentRoomId, because no room is passed in.
        log("RTC_PERF phase=cover_peel seq=" + perfSeq
                + " room=" + currentRoomId
                + " reason=" + reason
                + " settleToPeel=" + elapsedSinceSettle(coverPeelAt) + "ms"
                + " frameToPeel=" + elapsedBetween(firstFrameAt, coverPeelAt) + "ms"
                + " audioToPeel=" + elapsedBetween(firstAudioAt, coverPeelAt) + "ms");
        recordSummary("cover_peel");
    }

    public void recordSummary(String trigger) {
        // Each value is -1 when its stamp or the settle is missing.
        long toFrame = elapsedSinceSettle(firstFrameAt);
        long toAudio = elapsedSinceSettle(firstAudioAt);
        long toPeel = elapsedSinceSettle(coverPeelAt);
        String fluency;
        // The first matching branch wins. frame 200 with peel 250 gives SMOOTH; audio 150 with no
        // frame gives AUDIO_NO_FRAME; frame 200 with no peel gives FRAME_NO_PEEL; frame 200 with
        // peel 600 gives SLOW; frame 350 with peel 400 gives OK; all -1 gives PENDING.
        if (toPeel >= 0L && toPeel < 300L && toFrame >= 0L && toFrame < 300L) {
            fluency = "SMOOTH";
        } else if (toAudio >= 0L && toFrame < 0L) {
            fluency = "AUDIO_NO_FRAME";
        } else if (toFrame >= 0L && toPeel < 0L) {
            fluency = "FRAME_NO_PEEL";
        } else if (toPeel >= 500L || toFrame >= 500L) {
            fluency = "SLOW";
        } else {
            fluency = toPeel < 0L ? "PENDING" : "OK";
        }
        long promoteToAudio = elapsedBetween(promoteAt, firstAudioAt);
        // A negative value means audio came first. For example, audio at 150 and frame at 200 give
        // -50.
        long audioAfterFrame = (toAudio >= 0L && toFrame >= 0L) ? toAudio - toFrame : -1L;
        log("RTC_PERF phase=summary trigger=" + trigger + " seq=" + perfSeq
                + " room=" + currentRoomId
                + " fluency=" + fluency
                + " settleToFrame=" + toFrame + "ms"
                + " settleToAudio=" + toAudio + "ms"
                + " settleToPeel=" + toPeel + "ms"
                + " promoteToAudio=" + promoteToAudio + "ms"
                + " audioAfterFrame=" + audioAfterFrame + "ms"
                + " preloadToJoin=" + elapsedBetween(preloadAt, joinAt) + "ms"
                + " preloadToFrame=" + elapsedBetween(preloadAt, firstFrameAt) + "ms"
                + " promoteToFrame=" + elapsedBetween(promoteAt, firstFrameAt) + "ms");
        // Repeats the same numbers under flat metric names in one line.
        log("METRIC fluency=" + fluency
                + " settle_to_frame_ms=" + toFrame
                + " settle_to_audio_ms=" + toAudio
                + " settle_to_peel_ms=" + toPeel
                + " promote_to_audio_ms=" + promoteToAudio
                + " audio_after_frame_ms=" + audioAfterFrame
                + " seq=" + perfSeq + " room=" + currentRoomId);
    }

    /** 中间 slot（1）揭示黑幕时记录剥离 */
    public void recordSlotCover(int roomSlot, String roomId, boolean peeled, String reason) {
        log("SLOT_COVER slot=" + roomSlot + " room=" + roomId + " reveal=" + peeled + " reason=" + reason + " " + describeDt());
        // Only a reveal of slot 1 counts as the peel; other slots are logged only.
        if (peeled && roomSlot == 1) {
            recordCoverPeel("slot_center_" + reason);
        }
    }

    public void recordRoomClosedStart(String roomId) {
        // Starts the postDt clock for the room-closed flow.
        roomClosedAt = SystemClock.elapsedRealtime();
        log("ROOM_CLOSED phase=enter_post_start room=" + roomId + " t=" + roomClosedAt + " " + describeDt());
    }

    public void recordRoomClosedReset(String reason) {
        // Without a pending flow this returns and logs nothing.
        if (roomClosedAt <= 0L) {
            return;
        }
        roomClosedAt = 0L;
        log("ROOM_CLOSED phase=enter_post_reset reason=" + reason + " " + describeDt());
    }

    /** phase 为 h5_closed_ui 时输出 settle_to_closed_ui_ms，并清除 postDt 起点 */
    public void recordRoomClosed(String phase, String roomId, int code, String extra) {
        // Example: a start at 8000 and a call at 8250 give postDt=250ms. The postDt part is left
        // out when no flow is pending.
        long postDt = roomClosedAt > 0L ? (SystemClock.elapsedRealtime() - roomClosedAt) : -1L;
        String dtPart = postDt >= 0L ? " postDt=" + postDt + "ms" : "";
        // A negative code leaves out code=, and trim removes the leading space when extra is
        // empty.
        log("ROOM_CLOSED phase=" + phase + " room=" + roomId
                + (code >= 0 ? " code=" + code : "") + dtPart + " "
                + StringsKt.trim(extra + " " + describeDt()).toString());
        // The metric needs a settle. A postDt of -1 is clamped to 0 there, and the pending flow is
        // cleared even when no metric is written.
        if (Intrinsics.areEqual(phase, "h5_closed_ui")) {
            long toUi = settleAgeMs();
            if (toUi >= 0L) {
                log("METRIC settle_to_closed_ui_ms=" + toUi
                        + " seq=" + settleSeq
                        + " index=" + settleIndex
                        + " room=" + roomId
                        + " postDt=" + RangesKt.coerceAtLeast(postDt, 0L));
            }
            roomClosedAt = 0L;
        }
    }

    public void recordRoomSwitch(String phase, int index, String targetRoomId, String streamRoomId,
            String sessionRoomId, String rtcRoomId, int generation, String listSummary,
            String extra) {
        // Blank room ids print as "-", and a negative generation prints as "-".
        log("ROOM_SWITCH phase=" + phase + " idx=" + index
                + " target=" + targetRoomId
                + " stream=" + (StringsKt.isBlank(streamRoomId) ? "-" : streamRoomId)
                + " session=" + (StringsKt.isBlank(sessionRoomId) ? "-" : sessionRoomId)
                + " rtc=" + (StringsKt.isBlank(rtcRoomId) ? "-" : rtcRoomId)
                + " gen=" + (generation >= 0 ? generation : "-")
                + " list=[" + listSummary + "]"
                + " " + extra + " " + describeDt());
    }

    public String formatRoomList(List<String> roomIds, int index) {
        if (!isEnabled()) {
            // Returns "" when logging is off, so callers skip the join.
            return "";
        }
        List<String> labeled = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(roomIds, 10));
        int i = 0;
        for (String id : roomIds) {
            int i2 = i + 1;
            // Guards against an index that has overflowed past Integer.MAX_VALUE.
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            // Marks the entry at index, e.g. [a,b,c] with index 1 gives "a,*b,c". An index outside
            // the list marks nothing.
            if (i == index) {
                id = "*" + id;
            }
            labeled.add(id);
            i = i2;
        }
        // A limit of -1 joins every entry without truncation.
        return CollectionsKt.joinToString(labeled, ",", "", "", -1, "...", null);
    }

    public String describeDt() {
        return "dt=" + settleAgeMs() + "ms";
    }

    public void recordTouchPanelBlock(boolean blocked, String source) {
        if (!isEnabled()) {
            return;
        }
        log("TOUCH_PANEL_BLOCK blocked=" + blocked + " source=" + source);
    }

    public void recordTouchGesture(String phase, String detail) {
        if (!isEnabled()) {
            return;
        }
        log("TOUCH_GESTURE phase=" + phase + " " + detail);
    }

    /** 对比 RTC / session 房间与目标房间，不一致时输出 flags */
    public void recordVideoAudit(
            String phase,
            String navCtx,
            int pagerIndex,
            String targetRoom,
            String primaryRtc,
            String secondaryRtc,
            String sessionRoom,
            boolean webPrimaryHasVideo,
            boolean webTargetHasVideo,
            String extra
    ) {
        if (!isEnabled()) {
            return;
        }
        // An RTC mismatch counts only when the web primary also reports video. The session
        // mismatch ignores video. Both ignore blank ids.
        boolean primaryFlowMismatch = !StringsKt.isBlank(targetRoom)
                && !StringsKt.isBlank(primaryRtc)
                && !Intrinsics.areEqual(primaryRtc, targetRoom)
                && webPrimaryHasVideo;
        boolean sessionMismatch = !StringsKt.isBlank(targetRoom)
                && !StringsKt.isBlank(sessionRoom)
                && !Intrinsics.areEqual(sessionRoom, targetRoom);
        List<String> flags = CollectionsKt.createListBuilder();
        if (primaryFlowMismatch) {
            // The flag text uses the not-equal sign, e.g. flags=RTC≠TARGET,SESSION≠TARGET.
            flags.add("RTC\u2260TARGET");
        }
        if (sessionMismatch) {
            flags.add("SESSION\u2260TARGET");
        }
        String flagText = CollectionsKt.joinToString(CollectionsKt.build(flags), ",", "", "", -1, "...", null);
        // The flags part is left out when nothing mismatches, and a blank extra adds no trailing
        // space.
        String flagPart = flagText.length() == 0 ? "" : " flags=" + flagText;
        String extraTail = StringsKt.isBlank(extra) ? "" : " " + extra;
        log("VIDEO_AUDIT phase=" + phase
                + " ctx=" + (StringsKt.isBlank(navCtx) ? "-" : navCtx)
                + " idx=" + pagerIndex
                + " target=" + targetRoom
                + " primary=" + primaryRtc
                + " secondary=" + secondaryRtc
                + " session=" + sessionRoom
                + " primaryVideo=" + webPrimaryHasVideo
                + " targetVideo=" + webTargetHasVideo
                + flagPart
                + extraTail
                + " " + describeDt());
    }

    /** The Java form of recordVideoAudit with its defaults: mask bits 2, 4 and 64 leave out navCtx, pagerIndex and sessionRoom. */
    public static void recordEvent$default(PlaybackPerfTracker tracker, String phase, String navCtx, int pagerIndex, String targetRoom, String primaryRtc, String secondaryRtc, String sessionRoom, boolean webPrimaryHasVideo, boolean webTargetHasVideo, String extra, int mask, Object marker) {
        // All other arguments pass through unchanged, and marker is not read.
        tracker.recordVideoAudit(phase, (mask & 2) != 0 ? "" : navCtx, (mask & 4) != 0 ? -1 : pagerIndex, targetRoom, primaryRtc, secondaryRtc, (mask & 64) != 0 ? "" : sessionRoom, webPrimaryHasVideo, webTargetHasVideo, extra);
    }


    public void recordH5Event(String event, String detail) {
        if (!isEnabled()) {
            return;
        }
        // Locale.ROOT keeps the tag the same on every device locale, e.g. room_closed becomes
        // H5_ROOM_CLOSED.
        log("H5_" + event.toUpperCase(Locale.ROOT) + " " + detail + " " + describeDt());
        // A room_closed event in the closed-UI phase is also forwarded so that the
        // settle_to_closed_ui_ms metric is written.
        if (Intrinsics.areEqual(event, "room_closed") && StringsKt.contains(detail, "phase=h5_closed_ui", false)) {
            // Captures the token after room= up to the first whitespace; group 1 holds the room
            // id.
            MatchResult m = new Regex("room=(\\S+)").find(detail, 0);
            List<String> values = m != null ? m.getGroupValues() : null;
            String closedRoom = values != null ? CollectionsKt.getOrNull(values, 1) : null;
            // Without a room id nothing is forwarded.
            if (!StringsKt.isBlank(closedRoom != null ? closedRoom : "")) {
                // Code -1 leaves out code=, and the whole detail is passed as extra.
                recordRoomClosed("h5_closed_ui", closedRoom != null ? closedRoom : "", -1, detail);
            }
        }
    }

    /**
     * Keeps settleSeq, perfSeq, currentRoomId and roomClosedAt; everything else for the cycle
     * returns to its unset value.
     */
    public void reset() {
        settleAt = 0L;
        settleRoomId = "";
        settleIndex = -1;
        clearTimestamps();
    }

    public void log(String line) {
        if (!isEnabled()) {
            return;
        }
        // Every line goes out under the FeedAccept tag.
        LiveLogger.instance.info("FeedAccept", line);
    }

    public boolean isEnabled() {
        return LiveLogger.instance.isEnabled();
    }

    public long elapsedSinceSettle(long at) {
        // Example: at=5300 and settleAt=5000 give 300.
        if (at <= 0L || settleAt <= 0L) {
            return -1L;
        }
        return at - settleAt;
    }

    public long elapsedBetween(long from, long to) {
        // Returns -1 when either stamp is 0, and can go negative when to comes before from.
        if (from <= 0L || to <= 0L) {
            return -1L;
        }
        return to - from;
    }

    public long settleAgeMs() {
        // Measured against the clock at call time, so the age keeps growing until the next settle.
        if (settleAt <= 0L) {
            return -1L;
        }
        return SystemClock.elapsedRealtime() - settleAt;
    }

    public String describeAgeSince(long at) {
        if (at <= 0L) {
            return "-";
        }
        return (SystemClock.elapsedRealtime() - at) + "ms";
    }

    public String extractValue(String line, String key) {
        // Uses the first occurrence of key; the value runs to the next space or the end of the
        // line. For example, "RTC_DUAL_JOIN_OK room=42 uid=7" with key "room=" gives "42". A
        // missing key gives "".
        int idx = StringsKt.indexOf(line, key, 0, false);
        if (idx < 0) {
            return "";
        }
        int start = idx + key.length();
        int end = StringsKt.indexOf(line, ' ', start, false);
        if (end < 0) {
            end = line.length();
        }
        return line.substring(start, end);
    }

    public void onEvent(String line) { handleRtcLine(line); }

    public void handleRtcLine(String line) {
        if (!isEnabled()) {
            return;
        }
        // The raw line is always logged before it is parsed.
        log(line);
        // Prefixes are checked in order, and each handled branch returns.
        if (StringsKt.startsWith(line, "RTC_DUAL_JOIN_OK", false)) {
            String roomId = extractValue(line, "room=");
            if (roomId.length() > 0) {
                recordRtcJoinOk(roomId);
            }
            return;
        }
        if (StringsKt.startsWith(line, "RTC_PROMOTE_SECONDARY", false)) {
            String roomId = extractValue(line, "room=");
            String frameRaw = extractValue(line, "frame=");
            Integer frameInt = StringsKt.toIntOrNull(frameRaw);
            // Only frame=1 counts as frame data; a missing or non-numeric value gives false.
            boolean frameData = (frameInt != null ? frameInt.intValue() : -1) == 1;
            int uid = 0;
            String uidRaw = extractValue(line, "uid=");
            Integer uidInt = StringsKt.toIntOrNull(uidRaw);
            if (uidInt != null) {
                uid = uidInt.intValue();
            }
            // These lines always count as a hit, even when room= is missing and roomId is "".
            recordRtcPromote(roomId, true, frameData, uid);
            return;
        }
        if (StringsKt.startsWith(line, "RTC_AUDIO_READY", false)
                || StringsKt.startsWith(line, "RTC_AUDIO_AFTER_VIDEO", false)
                || StringsKt.startsWith(line, "RTC_FIRST_AUDIO", false)) {
            String roomId = extractValue(line, "room=");
            int uid = 0;
            String uidRaw = extractValue(line, "uid=");
            Integer uidInt = StringsKt.toIntOrNull(uidRaw);
            if (uidInt != null) {
                uid = uidInt.intValue();
            }
            String via;
            // RTC_AUDIO_READY uses its own via= value or falls back to audio_ready; the other two
            // prefixes get fixed labels.
            if (StringsKt.startsWith(line, "RTC_AUDIO_READY", false)) {
                via = extractValue(line, "via=");
                if (StringsKt.isBlank(via)) {
                    via = "audio_ready";
                }
            } else if (StringsKt.startsWith(line, "RTC_AUDIO_AFTER_VIDEO", false)) {
                via = "audio_after_video";
            } else {
                via = "agora_first_audio";
            }
            // A line without a room id changes nothing.
            if (roomId.length() > 0) {
                recordRtcFirstAudio(roomId, uid, via);
            }
        }
    }

    /**
     * Leaves the settle fields and currentRoomId untouched.
     */
    public void clearTimestamps() {
        preloadAt = 0L;
        joinAt = 0L;
        promoteAt = 0L;
        firstFrameAt = 0L;
        firstAudioAt = 0L;
        coverPeelAt = 0L;
    }
}
