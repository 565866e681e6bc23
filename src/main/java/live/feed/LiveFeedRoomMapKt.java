/*
 * Turns a LiveFeedRoom into a map keyed by the same names parseRoom reads, such as room_id, cover,
 * nickname and rtc_host_uid, with the viewer count stored under online and the numbers boxed.
 */
package live.feed;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.TuplesKt;

import java.util.Map;

public final class LiveFeedRoomMapKt {
    public static final Map<String, Object> toMap(LiveFeedRoom room) {
        Intrinsics.checkNotNullParameter(room, "<this>");
        // mapOf keeps insertion order, so the keys iterate in the order listed here.
        return MapsKt.mapOf(
                TuplesKt.to("room_id", room.getRoomId()),
                TuplesKt.to("title", room.getTitle()),
                TuplesKt.to("cover", room.getCoverUrl()),
                TuplesKt.to("nickname", room.getHostName()),
                TuplesKt.to("avatar", room.getHostAvatar()),
                TuplesKt.to("rtc_host_uid", Integer.valueOf(room.getHostUid())),
                TuplesKt.to("rtc_channel", room.getRtcChannel()),
                TuplesKt.to("rtc_token", room.getRtcToken()),
                TuplesKt.to("rtc_token_uid", Integer.valueOf(room.getRtcUid())),
                TuplesKt.to("heat", Long.valueOf(room.getHeat())),
                TuplesKt.to("online", Long.valueOf(room.getOnlineCount())),
                TuplesKt.to("is_live", Boolean.valueOf(room.isLive())),
                TuplesKt.to("ticket_show_status", Integer.valueOf(room.getTicketShowStatus()))
        );
    }
}
