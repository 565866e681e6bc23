/*
 * Works from a history chat count clamped at zero. It computes the delays at which history
 * messages are revealed, the later delay for the history-complete event, that event's payload, and
 * a check for whether another reveal is allowed.
 */
package app.im;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Map;

/**
 * 历史仍然需要追平，但追平完成不能跑在真实消息前面。
 * 直接把“完成事件”绑进调度表，能保证分发顺序天然稳定。
 */
public final class RoomHistoryReveal {
    /**
     * The chat count is emitted under both a camel-case and a snake-case key. For channel c1 and
     * generation 7 the messageId is history-complete:c1:7.
     */
    public static final Map<String, Object> buildHistoryCompleteEvent(String imChannelId, long generation, int chatCount) {
        int safeChatCount = RangesKt.coerceAtLeast(chatCount, 0);
        return MapsKt.mapOf(TuplesKt.to("customEvent", "history_complete"), TuplesKt.to("type", "history_complete"), TuplesKt.to("channelId", imChannelId), TuplesKt.to("messageId", "history-complete:" + imChannelId + ":" + generation), TuplesKt.to("roomGeneration", generation), TuplesKt.to("historyChatCount", safeChatCount), TuplesKt.to("history_chat_count", safeChatCount), TuplesKt.to("isHistory", true));
    }

    /**
     * For 3 chats the offsets are 0, 100, 600, and completion is 600 + 500 = 1100. For 1 chat the
     * result is [0] with completion 100. Zero or a negative count yields an empty list and 0.
     */
    public static final RoomHistoryRevealSchedule buildRevealSchedule(int chatCount) {
        int safeChatCount = RangesKt.coerceAtLeast(chatCount, 0);
        if (safeChatCount == 0) {
            return new RoomHistoryRevealSchedule(CollectionsKt.emptyList(), 0L);
        }
        
        ArrayList delays = new ArrayList(safeChatCount);
        
        long current = 0L;
        
        // 每条消息的延迟是它之前所有间隔之和。
        for (int index = 0; index < safeChatCount; index++) {
            if (index > 0) {
                current +=  delayFor(index);
            }
            delays.add(Long.valueOf(current));
        }
        return new RoomHistoryRevealSchedule(delays, current + delayFor(safeChatCount));
    }

    public static final long delayFor(int index) {
        if (index == 1) {
            return 100L;
        }
        return 500L;
    }

    /**
     * True only when the room is current and both the chat count and the completion count are
     * still below their scheduled totals.
     */
    public static final boolean canReveal(int revealedHistoryChatCount, int revealedHistoryCompleteCount, boolean roomIsCurrent, int scheduledHistoryChatCount, int scheduledHistoryCompleteCount) {
        return roomIsCurrent && revealedHistoryChatCount < scheduledHistoryChatCount && revealedHistoryCompleteCount < scheduledHistoryCompleteCount;
    }
}
