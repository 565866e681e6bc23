package live.feed;

import collections.MapBuilders;

import lang.Checks;

import tuples.PairBuilders;

import java.util.Map;

public final class LiveFeedRoomMapKt {
    /**
     * Uses the keys parseRoom reads first. The viewer count goes under "online", which viewerCount
     * reads only when viewer_count and online_count are both absent.
     */
    public static final Map<String, Object> toMap(LiveFeedRoom $this$toMap) {
        Checks.checkNotNullParameter($this$toMap, "<this>");
        return MapBuilders.mapOf(
                PairBuilders.to("room_id", $this$toMap.getRoomId()),
                PairBuilders.to("title", $this$toMap.getTitle()),
                PairBuilders.to("cover", $this$toMap.getCoverUrl()),
                PairBuilders.to("nickname", $this$toMap.getHostName()),
                PairBuilders.to("avatar", $this$toMap.getHostAvatar()),
                PairBuilders.to("rtc_host_uid", Integer.valueOf($this$toMap.getHostUid())),
                PairBuilders.to("rtc_channel", $this$toMap.getRtcChannel()),
                PairBuilders.to("rtc_token", $this$toMap.getRtcToken()),
                PairBuilders.to("rtc_token_uid", Integer.valueOf($this$toMap.getRtcUid())),
                PairBuilders.to("heat", Long.valueOf($this$toMap.getHeat())),
                PairBuilders.to("online", Long.valueOf($this$toMap.getOnlineCount())),
                PairBuilders.to("is_live", Boolean.valueOf($this$toMap.isLive())),
                PairBuilders.to("ticket_show_status", Integer.valueOf($this$toMap.getTicketShowStatus()))
        );
    }
}
