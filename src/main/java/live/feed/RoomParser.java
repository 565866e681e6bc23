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
     * Returns 0 when the key is missing, null or unparseable. Numeric strings are parsed, so "42"
     * gives 42. Fractional numbers are truncated, so 3.9 gives 3.
     */
    public final int getIntField(JSONObject jSONObject, String str) {
        if (jSONObject.has(str) && !jSONObject.isNull(str)) {
            Object objOpt = jSONObject.opt(str);
            if (objOpt == null) {
                return 0;
            }
            // An Integer is returned as is, negatives included; the range check below applies only
            // to other numbers and strings.
            if (objOpt instanceof Integer) {
                return ((Number) objOpt).intValue();
            }
            Long jLongValue = objOpt instanceof Long ? Long.valueOf(((Number) objOpt).longValue()) : objOpt instanceof Number ? Long.valueOf(((Number) objOpt).longValue()) : objOpt instanceof String ? StringsKt.toLongOrNull((String) objOpt) : null;
            // Only values that fit a non-negative int are accepted.
            if (jLongValue != null && jLongValue.longValue() >= 0 && jLongValue.longValue() < 2147483648L) {
                return (int) jLongValue.longValue();
            }
        }
        return 0;
    }

    /**
     * Returns null when no room id is found. The id is tried in order: a positive numeric room_id,
     * then a non-blank room_id string, then a non-blank roomId.
     */
    public final LiveFeedRoom parseRoom(JSONObject first) {
        String str;
        // optLong yields 0 for absent or non-numeric values; zero and negatives fall through to
        // the string lookups.
        Long lValueOf = Long.valueOf(first.optLong("room_id", 0L));
        if (lValueOf.longValue() <= 0) {
            lValueOf = null;
        }
        if (lValueOf == null || (str = lValueOf.toString()) == null) {
            String strOptString = first.optString("room_id");
            Intrinsics.checkNotNull(strOptString);
            if (StringsKt.isBlank(strOptString)) {
                strOptString = null;
            }
            str = strOptString;
            if (str == null) {
                String strOptString2 = first.optString("roomId");
                Intrinsics.checkNotNull(strOptString2);
                if (StringsKt.isBlank(strOptString2)) {
                    strOptString2 = null;
                }
                if (strOptString2 == null) {
                    return null;
                }
                str = strOptString2;
            }
        }
        String strOptString3 = first.optString("title");
        Intrinsics.checkNotNullExpressionValue(strOptString3, "optString(...)");
        String strOptString4 = first.optString("cover");
        Intrinsics.checkNotNullExpressionValue(strOptString4, "optString(...)");
        String strResolveUrl = SdkRuntime.INSTANCE.getDomainRouter().resolveUrl(strOptString4);
        // A blank nickname falls back to hostName, which may itself be empty.
        String strOptString5 = first.optString("nickname");
        if (StringsKt.isBlank(strOptString5)) {
            strOptString5 = first.optString("hostName");
        }
        Intrinsics.checkNotNullExpressionValue(strOptString5, "ifBlank(...)");
        DomainRouter domainRouter = SdkRuntime.INSTANCE.getDomainRouter();
        String strOptString6 = first.optString("avatar");
        Intrinsics.checkNotNullExpressionValue(strOptString6, "optString(...)");
        String strResolveUrl2 = domainRouter.resolveUrl(strOptString6);
        // A positive rtc_host_uid wins. Otherwise host_rtc_uid is used, and that can be 0 when it
        // is also absent.
        Integer iValueOf = Integer.valueOf(getIntField(first, "rtc_host_uid"));
        if (iValueOf.intValue() <= 0) {
            iValueOf = null;
        }
        int intValue = iValueOf != null ? iValueOf.intValue() : getIntField(first, "host_rtc_uid");
        String strOptString7 = first.optString("rtc_channel");
        Intrinsics.checkNotNullExpressionValue(strOptString7, "optString(...)");
        String strOptString8 = first.optString("rtc_token");
        Intrinsics.checkNotNullExpressionValue(strOptString8, "optString(...)");
        int iOptInt = first.optInt("rtc_token_uid", 0);
        long jOptLong = first.optLong("heat", 0L);
        long jViewerCount = RoomJsonKt.viewerCount(first);
        // Live defaults to true when neither key is present. is_live takes precedence over isLive.
        boolean zOptBoolean = true;
        if (first.has("is_live")) {
            zOptBoolean = first.optBoolean("is_live");
        } else if (first.has("isLive")) {
            zOptBoolean = first.optBoolean("isLive");
        }
        return new LiveFeedRoom(str, strOptString3, strResolveUrl, strOptString5, strResolveUrl2, intValue, strOptString7, strOptString8, iOptInt, jOptLong, jViewerCount, zOptBoolean, TicketStatusKt.parseTicketShowStatus(first));
    }

    /**
     * Skips entries that are not objects and rooms without an id, keeping the input order.
     */
    public final List<LiveFeedRoom> parseRooms(JSONArray array) {
        Intrinsics.checkNotNullParameter(array, "array");
        ArrayList arrayList = new ArrayList(array.length());
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject jSONObjectOptJSONObject = array.optJSONObject(i);
            LiveFeedRoom liveFeedRoom;
            if (jSONObjectOptJSONObject != null && (liveFeedRoom = parseRoom(jSONObjectOptJSONObject)) != null) {
                arrayList.add(liveFeedRoom);
            }
        }
        return arrayList;
    }
}
