package live.feed;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.TuplesKt;

import java.util.Map;

public final class LiveFeedRoomMapKt {
    /**
     * Uses the keys parseRoom reads first. The viewer count goes under "online", which viewerCount
     * reads only when viewer_count and online_count are both absent.
     */
    public static final Map<String, Object> toMap(LiveFeedRoom $this$toMap) {
        Intrinsics.checkNotNullParameter($this$toMap, "<this>");
        return MapsKt.mapOf(
                TuplesKt.to("room_id", $this$toMap.getRoomId()),
                TuplesKt.to("title", $this$toMap.getTitle()),
                TuplesKt.to("cover", $this$toMap.getCoverUrl()),
                TuplesKt.to("nickname", $this$toMap.getHostName()),
                TuplesKt.to("avatar", $this$toMap.getHostAvatar()),
                TuplesKt.to("rtc_host_uid", Integer.valueOf($this$toMap.getHostUid())),
                TuplesKt.to("rtc_channel", $this$toMap.getRtcChannel()),
                TuplesKt.to("rtc_token", $this$toMap.getRtcToken()),
                TuplesKt.to("rtc_token_uid", Integer.valueOf($this$toMap.getRtcUid())),
                TuplesKt.to("heat", Long.valueOf($this$toMap.getHeat())),
                TuplesKt.to("online", Long.valueOf($this$toMap.getOnlineCount())),
                TuplesKt.to("is_live", Boolean.valueOf($this$toMap.isLive())),
                TuplesKt.to("ticket_show_status", Integer.valueOf($this$toMap.getTicketShowStatus()))
        );
    }
}
