/*
 * Reads room status and viewer counts from loosely shaped response JSON and accepts alternate key
 * spellings; parseLiveStatus works on a whole envelope, viewerCount on one room object.
 */
package live.feed;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import org.json.JSONObject;

public final class RoomJsonKt {
    public static final Boolean parseLiveStatus(JSONObject envelope) {
        Intrinsics.checkNotNullParameter(envelope, "envelope");
        int code = envelope.optInt("code", -1);
        // Code 6002 counts as a definite "not live"; any other non-zero code, including -1 for a
        // missing code, gives null for unknown.
        if (code == 6002) {
            return Boolean.FALSE;
        }
        if (code != 0) {
            return null;
        }
        JSONObject data = envelope.optJSONObject("data");
        if (data == null) {
            return null;
        }
        // is_live is preferred over isLive, and a JSON null under either key is skipped rather
        // than read as false.
        if (data.has("is_live") && !data.isNull("is_live")) {
            return data.optBoolean("is_live");
        }
        if (data.has("isLive") && !data.isNull("isLive")) {
            return data.optBoolean("isLive");
        }
        return null;
    }

    public static final long viewerCount(JSONObject json) {
        Intrinsics.checkNotNullParameter(json, "<this>");
        // The first present key wins even when its value is unreadable: viewer_count "n/a" with
        // online 50 gives 0. Negative values are raised to 0.
        long raw = json.has("viewer_count") ? json.optLong("viewer_count", 0L) : json.has("online_count") ? json.optLong("online_count", 0L) : json.optLong("online", 0L);
        return RangesKt.coerceAtLeast(raw, 0L);
    }
}
