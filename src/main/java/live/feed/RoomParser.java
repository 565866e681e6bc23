/*
 * Turns JSON room entries from a live feed into LiveFeedRoom objects. parseRooms walks an array
 * and keeps only the object entries that parseRoom accepts. parseRoom resolves the room id through
 * three fallbacks and rewrites the cover and avatar URLs through the SDK runtime's DomainRouter.
 * It reads the host and RTC fields, using getIntField for lenient integer parsing. Entries without
 * any usable id are dropped rather than failing the whole list.
 */
package live.feed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.domain.DomainRouter;

import sdk.runtime.SdkRuntime;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RoomParser {

    public static final RoomParser INSTANCE = new RoomParser();

    /**
     * Missing, null or unparseable keys give 0, so 0 also stands for absent. An Integer is
     * returned directly, negatives included. Longs, other Numbers and numeric Strings must fall
     * within 0 to Integer.MAX_VALUE: "42" gives 42, while "-5" or 3000000000 give 0.
     */
    public final int getIntField(JSONObject json, String key) {
        if (json.has(key) && !json.isNull(key)) {
            Object raw = json.opt(key);
            if (raw == null) {
                return 0;
            }
            if (raw instanceof Integer) {
                return ((Number) raw).intValue();
            }
            // Non-integral Numbers are truncated by longValue, so 2.9 becomes 2. Strings must
            // parse as whole numbers, so "2.9" gives 0.
            Long parsed = raw instanceof Long ? Long.valueOf(((Number) raw).longValue()) : raw instanceof Number ? Long.valueOf(((Number) raw).longValue()) : raw instanceof String ? StringsKt.toLongOrNull((String) raw) : null;
            // Only values that fit a non-negative int are accepted.
            if (parsed != null && parsed.longValue() >= 0 && parsed.longValue() < 2147483648L) {
                return (int) parsed.longValue();
            }
        }
        return 0;
    }

    public final LiveFeedRoom parseRoom(JSONObject item) {
        String roomId;
        // A positive numeric room_id wins. Zero, negative or non-numeric values, for which optLong
        // returns the fallback 0, fall through to the string forms.
        Long numericRoomId = Long.valueOf(item.optLong("room_id", 0L));
        if (numericRoomId.longValue() <= 0) {
            numericRoomId = null;
        }
        if (numericRoomId == null || (roomId = numericRoomId.toString()) == null) {
            // A blank room_id and then a blank roomId both count as missing. With neither present,
            // the entry is rejected by returning null.
            String roomIdString = item.optString("room_id");
            Intrinsics.checkNotNull(roomIdString);
            if (StringsKt.isBlank(roomIdString)) {
                roomIdString = null;
            }
            roomId = roomIdString;
            if (roomId == null) {
                String camelCaseRoomId = item.optString("roomId");
                Intrinsics.checkNotNull(camelCaseRoomId);
                if (StringsKt.isBlank(camelCaseRoomId)) {
                    camelCaseRoomId = null;
                }
                if (camelCaseRoomId == null) {
                    return null;
                }
                roomId = camelCaseRoomId;
            }
        }
        String title = item.optString("title");
        Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
        String coverRaw = item.optString("cover");
        Intrinsics.checkNotNullExpressionValue(coverRaw, "optString(...)");
        String cover = SdkRuntime.INSTANCE.getDomainRouter().resolveUrl(coverRaw);
        // nickname takes priority, and a blank one falls back to hostName, which may itself be
        // empty.
        String hostName = item.optString("nickname");
        if (StringsKt.isBlank(hostName)) {
            hostName = item.optString("hostName");
        }
        Intrinsics.checkNotNullExpressionValue(hostName, "ifBlank(...)");
        DomainRouter domainRouter = SdkRuntime.INSTANCE.getDomainRouter();
        String avatarRaw = item.optString("avatar");
        Intrinsics.checkNotNullExpressionValue(avatarRaw, "optString(...)");
        String hostAvatar = domainRouter.resolveUrl(avatarRaw);
        // A positive rtc_host_uid wins. Otherwise host_rtc_uid is used as read, so rtc_host_uid 0
        // and host_rtc_uid 77 give 77, and two missing keys give 0.
        Integer rtcHostUid = Integer.valueOf(getIntField(item, "rtc_host_uid"));
        if (rtcHostUid.intValue() <= 0) {
            rtcHostUid = null;
        }
        int hostUid = rtcHostUid != null ? rtcHostUid.intValue() : getIntField(item, "host_rtc_uid");
        String rtcChannel = item.optString("rtc_channel");
        Intrinsics.checkNotNullExpressionValue(rtcChannel, "optString(...)");
        String rtcToken = item.optString("rtc_token");
        Intrinsics.checkNotNullExpressionValue(rtcToken, "optString(...)");
        int rtcUid = item.optInt("rtc_token_uid", 0);
        long heat = item.optLong("heat", 0L);
        long online = RoomJsonKt.viewerCount(item);
        // Rooms default to live. is_live is checked before isLive, and optBoolean turns a present
        // but non-boolean value into false.
        boolean isLive = true;
        if (item.has("is_live")) {
            isLive = item.optBoolean("is_live");
        } else if (item.has("isLive")) {
            isLive = item.optBoolean("isLive");
        }
        return new LiveFeedRoom(roomId, title, cover, hostName, hostAvatar, hostUid, rtcChannel, rtcToken, rtcUid, heat, online, isLive, TicketStatusKt.parseTicketShowStatus(item));
    }

    public final List<LiveFeedRoom> parseRooms(JSONArray array) {
        Intrinsics.checkNotNullParameter(array, "array");
        // Capacity is sized to the whole array, but non-object entries and rooms without an id are
        // skipped, so the list can be shorter. An empty array gives an empty list.
        ArrayList rooms = new ArrayList(array.length());
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = array.optJSONObject(i);
            LiveFeedRoom room;
            if (item != null && (room = parseRoom(item)) != null) {
                rooms.add(room);
            }
        }
        return rooms;
    }
}
