/*
 * Fetches live-room lists and a single room's access status from the room API through the shared
 * auth service, and turns the JSON envelopes into LiveFeedRoom values wrapped in RecommendPage.
 * The four feed methods share one pipeline: build a page/page_size query, treat a non-zero or
 * missing code, missing data or a missing list as an empty final page, parse each object with
 * parseRoom, and take hasMore from the server flag or a size fallback. fetchRecommend also carries
 * a pool token forward between calls. fetchFollowing keeps only live entries and may move past
 * empty pages. parseRoom and readIntField normalise loosely typed fields, and no state is held
 * between calls.
 */
package live.feed;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import auth.AuthManager;

import kotlin.collections.CollectionsKt;

import sdk.runtime.SdkRuntime;

import logging.LiveLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveFeedRepo {
    /**
     * Shared instance; every method works only from its arguments and the response it receives.
     */
    public static final LiveFeedRepo INSTANCE = new LiveFeedRepo();

    public final Boolean fetchAccessStatus(String roomId) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        // A blank id returns null (unknown) without making a request, the same result as an
        // unreadable response.
        if (StringsKt.isBlank(roomId)) {
            return null;
        }
        JSONObject res = AuthManager.call(SdkRuntime.INSTANCE.getAuthService(), "GET", "/room/api/v1/rooms/" + roomId + "/access-status", null, null, 12, null);
        // parseLiveStatus gives true or false when the status is known and null otherwise; null is
        // logged as "unknown" and passed on to the caller.
        Boolean liveStatus = RoomJsonKt.parseLiveStatus(res);
        LiveLogger.INSTANCE.infoTagged("LiveFeedRepo", "access-status room=" + roomId + " live=" + (liveStatus == null ? "unknown" : liveStatus));
        return liveStatus;
    }

    public final RecommendPage fetchRecommend(int page, int pageSize, String poolToken) {
        try {
            boolean hasMore;
            Intrinsics.checkNotNullParameter(poolToken, "poolToken");
            JSONObject query = new JSONObject().put("page", page).put("page_size", pageSize);
            // The pool token goes into the query only when it is non-blank, so a first call can
            // pass "" to start without one.
            if (!StringsKt.isBlank(poolToken)) {
                query.put("pool_token", poolToken);
            }
            JSONObject res = AuthManager.call(SdkRuntime.INSTANCE.getAuthService(), "GET", "/room/api/v1/recommend", query, null, 8, null);
            // A missing code reads as -1, so it fails the same way as any error code.
            int code = res.optInt("code", -1);
            if (code != 0) {
                LiveLogger.error(LiveLogger.INSTANCE, "LiveFeedRepo", "recommend failed code=" + code + " msg=" + res.optString("message"), null, 4, null);
                // On failure the caller's token comes back unchanged with hasMore false, so paging
                // stops but a retry can reuse the same token.
                return new RecommendPage(CollectionsKt.emptyList(), poolToken, page, false);
            }
            JSONObject data = res.optJSONObject("data");
            if (data == null) {
                return new RecommendPage(CollectionsKt.emptyList(), poolToken, page, false);
            }
            JSONArray list = data.optJSONArray("list");
            if (list == null) {
                return new RecommendPage(CollectionsKt.emptyList(), poolToken, page, false);
            }
            List arrayList = new ArrayList(list.length());
            for (int i = 0; i < list.length(); i++) {
                JSONObject room = list.optJSONObject(i);
                if (room != null) {
                    // Entries that are not objects, or that parseRoom rejects for lacking a usable
                    // room id, are dropped, so the result can be shorter than the raw list.
                    LiveFeedRoom liveFeedRoom = parseRoom(room);
                    if (liveFeedRoom != null) {
                        arrayList.add(liveFeedRoom);
                    }
                }
            }
            String nextPool = data.optString("pool_token");
            // The server's token replaces the caller's only when it is non-blank; otherwise the
            // previous token is returned, so the next call keeps using it.
            if (!StringsKt.isBlank(nextPool)) {
                poolToken = nextPool;
            }
            if (data.has("has_more")) {
                hasMore = data.optBoolean("has_more");
            } else {
                // Without a has_more flag, a full page means more may follow: with pageSize 20, 20
                // parsed rooms gives true and 19 gives false. The count is taken after unparseable
                // entries are dropped, so a full raw list with one bad entry reads as the last
                // page.
                hasMore = arrayList.size() >= pageSize;
            }
            LiveLogger.INSTANCE.infoTagged("LiveFeedRepo", "recommend page=" + page + " size=" + arrayList.size() + " hasMore=" + hasMore + " poolLen=" + poolToken.length());
            Intrinsics.checkNotNull(poolToken);
            return new RecommendPage(arrayList, poolToken, page, hasMore);
        } catch (Throwable thrown) {
            // Checked exceptions, such as JSONException from put, reach the caller unwrapped and
            // undeclared.
            throw rethrowUnchecked(thrown);
        }
    }

    public final RecommendPage fetchDiscoverFeed(int page, int pageSize) {
        try {
            boolean hasMore;
            // Same pipeline as fetchRecommend but with no pool token, so every page it returns
            // carries "" as its token.
            JSONObject query = new JSONObject().put("page", page).put("page_size", pageSize);
            JSONObject res = AuthManager.call(SdkRuntime.INSTANCE.getAuthService(), "GET", "/room/api/v1/discover/feed", query, null, 8, null);
            int code = res.optInt("code", -1);
            if (code != 0) {
                LiveLogger.error(LiveLogger.INSTANCE, "LiveFeedRepo", "discover/feed failed code=" + code + " msg=" + res.optString("message"), null, 4, null);
                return new RecommendPage(CollectionsKt.emptyList(), "", page, false);
            }
            JSONObject data = res.optJSONObject("data");
            if (data == null) {
                return new RecommendPage(CollectionsKt.emptyList(), "", page, false);
            }
            JSONArray list = data.optJSONArray("list");
            if (list == null) {
                return new RecommendPage(CollectionsKt.emptyList(), "", page, false);
            }
            List arrayList = new ArrayList(list.length());
            for (int i = 0; i < list.length(); i++) {
                JSONObject room = list.optJSONObject(i);
                if (room != null) {
                    LiveFeedRoom liveFeedRoom = parseRoom(room);
                    if (liveFeedRoom != null) {
                        arrayList.add(liveFeedRoom);
                    }
                }
            }
            if (data.has("has_more")) {
                hasMore = data.optBoolean("has_more");
            } else {
                hasMore = arrayList.size() >= pageSize;
            }
            LiveLogger.INSTANCE.infoTagged("LiveFeedRepo", "discover/feed page=" + page + " size=" + arrayList.size() + " hasMore=" + hasMore);
            return new RecommendPage(arrayList, "", page, hasMore);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public final RecommendPage fetchFollowRecommend(int page, int pageSize) {
        try {
            boolean hasMore;
            // Same flow as fetchDiscoverFeed against the follow recommendation endpoint; only the
            // path and the log label differ.
            JSONObject query = new JSONObject().put("page", page).put("page_size", pageSize);
            JSONObject res = AuthManager.call(SdkRuntime.INSTANCE.getAuthService(), "GET", "/room/api/v1/follow/recommend", query, null, 8, null);
            int code = res.optInt("code", -1);
            if (code != 0) {
                LiveLogger.error(LiveLogger.INSTANCE, "LiveFeedRepo", "follow/recommend failed code=" + code + " msg=" + res.optString("message"), null, 4, null);
                return new RecommendPage(CollectionsKt.emptyList(), "", page, false);
            }
            JSONObject data = res.optJSONObject("data");
            if (data == null) {
                return new RecommendPage(CollectionsKt.emptyList(), "", page, false);
            }
            JSONArray list = data.optJSONArray("list");
            if (list == null) {
                return new RecommendPage(CollectionsKt.emptyList(), "", page, false);
            }
            List arrayList = new ArrayList(list.length());
            for (int i = 0; i < list.length(); i++) {
                JSONObject room = list.optJSONObject(i);
                if (room != null) {
                    LiveFeedRoom liveFeedRoom = parseRoom(room);
                    if (liveFeedRoom != null) {
                        arrayList.add(liveFeedRoom);
                    }
                }
            }
            if (data.has("has_more")) {
                hasMore = data.optBoolean("has_more");
            } else {
                hasMore = arrayList.size() >= pageSize;
            }
            LiveLogger.INSTANCE.infoTagged("LiveFeedRepo", "follow/recommend page=" + page + " size=" + arrayList.size() + " hasMore=" + hasMore);
            return new RecommendPage(arrayList, "", page, hasMore);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public final RecommendPage fetchFollowing(int page, int pageSize) {
        try {
            // Each pass requests one page, and the loop repeats only with page raised by one, so
            // the page returned can be later than the one requested and callers should continue
            // from the returned page number.
            while (true) {
                boolean hasMore;
                JSONObject query = new JSONObject().put("page", page).put("page_size", pageSize);
                JSONObject res = AuthManager.call(SdkRuntime.INSTANCE.getAuthService(), "GET", "/room/api/v1/following", query, null, 8, null);
                int code = res.optInt("code", -1);
                if (code != 0) {
                    LiveLogger.error(LiveLogger.INSTANCE, "LiveFeedRepo", "following failed code=" + code + " msg=" + res.optString("message"), null, 4, null);
                    return new RecommendPage(CollectionsKt.emptyList(), "", page, false);
                }
                JSONObject data = res.optJSONObject("data");
                if (data == null) {
                    return new RecommendPage(CollectionsKt.emptyList(), "", page, false);
                }
                JSONArray list = data.optJSONArray("list");
                if (list == null) {
                    return new RecommendPage(CollectionsKt.emptyList(), "", page, false);
                }
                List arrayList = new ArrayList(list.length());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item != null) {
                        // Liveness is read from is_live, then isLive, then room_status equal to 1.
                        // An item with none of these counts as offline and is skipped, unlike
                        // parseRoom, which defaults to live.
                        boolean isLive = item.has("is_live") ? item.optBoolean("is_live") : item.has("isLive") ? item.optBoolean("isLive") : item.optInt("room_status", 0) == 1;
                        if (isLive) {
                            LiveFeedRoom liveFeedRoom = parseRoom(item);
                            if (liveFeedRoom != null) {
                                arrayList.add(liveFeedRoom);
                            }
                        }
                    }
                }
                if (data.has("has_more")) {
                    hasMore = data.optBoolean("has_more");
                } else {
                    // The fallback uses total when present: with total 45 and pageSize 20, page 2
                    // gives 45 > 40 (true) and page 3 gives 45 > 60 (false). The long casts keep
                    // page * pageSize from overflowing int. Without total, the raw list length is
                    // compared, not the live count, because offline entries are filtered out and
                    // counting only live ones would end paging early.
                    hasMore = data.has("total") ? data.optLong("total") > ((long) page) * ((long) pageSize) : list.length() >= pageSize;
                }
                LiveLogger.INSTANCE.infoTagged("LiveFeedRepo", "following page=" + page + " raw=" + list.length() + " live=" + arrayList.size() + " hasMore=" + hasMore);
                // Skip ahead while a page has no live rooms but more pages remain.
                if (arrayList.isEmpty() && hasMore) {
                    page++;
                } else {
                    // Reached when a page has live rooms or when no more pages remain, so an empty
                    // list here means the feed is exhausted.
                    return new RecommendPage(arrayList, "", page, hasMore);
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Builds one LiveFeedRoom from a loosely typed room object and returns null only when no room
     * id can be read; every other field falls back to "", 0 or a default.
     */
    public final LiveFeedRoom parseRoom(JSONObject item) {
        Integer hostRtc;
        Long rawRoomId = item.optLong("room_id", 0L);
        // A positive numeric id is normalised through its long form, so 12 and "12" both give
        // "12".
        if (rawRoomId.longValue() <= 0) {
            rawRoomId = null;
        }
        // Otherwise the raw string is used as it is: a non-numeric id such as "r-7" is kept, and a
        // zero or negative number still yields its text, such as "0". Only a missing or blank
        // value gives null.
        String roomId = rawRoomId == null ? item.optString("room_id") : String.valueOf(rawRoomId.longValue());
        Intrinsics.checkNotNull(roomId);
        if (StringsKt.isBlank(roomId)) {
            roomId = null;
        }
        if (roomId == null) {
            return null;
        }
        String titleRaw = item.optString("title");
        // The title comes from title, or from room_title when title is blank; the cover works the
        // same way with cover and room_cover.
        String title = StringsKt.isBlank(titleRaw) ? item.optString("room_title") : titleRaw;
        Intrinsics.checkNotNullExpressionValue(title, "ifBlank(...)");
        SdkRuntime sdk = SdkRuntime.INSTANCE;
        String coverRaw = item.optString("cover");
        if (StringsKt.isBlank(coverRaw)) {
            coverRaw = item.optString("room_cover");
        }
        Intrinsics.checkNotNullExpressionValue(coverRaw, "ifBlank(...)");
        // The cover and the avatar go through the domain router's resolveUrl before they are
        // stored; the nickname is kept as read.
        String cover = sdk.getDomainRouter().resolveUrl(coverRaw);
        String hostName = item.optString("nickname");
        Intrinsics.checkNotNullExpressionValue(hostName, "optString(...)");
        String avatarRaw = item.optString("avatar");
        Intrinsics.checkNotNullExpressionValue(avatarRaw, "optString(...)");
        String hostAvatar = sdk.getDomainRouter().resolveUrl(avatarRaw);
        Integer hostRtcUid = readIntField(item, "rtc_host_uid");
        // rtc_host_uid is used only when it is positive; otherwise host_rtc_uid is read. So
        // {"rtc_host_uid":"0","host_rtc_uid":77} gives 77, and both keys missing gives 0.
        if (hostRtcUid.intValue() <= 0) {
            hostRtcUid = null;
        }
        if (hostRtcUid != null) {
            hostRtc = hostRtcUid;
        } else {
            hostRtc = Integer.valueOf(readIntField(item, "host_rtc_uid"));
        }
        int hostRtcValue = hostRtc.intValue();
        String rtcChannel = item.optString("rtc_channel");
        Intrinsics.checkNotNullExpressionValue(rtcChannel, "optString(...)");
        String rtcToken = item.optString("rtc_token");
        Intrinsics.checkNotNullExpressionValue(rtcToken, "optString(...)");
        int rtcUid = item.optInt("rtc_token_uid", 0);
        long heat = item.optLong("heat", 0L);
        // The viewer count comes from the first present key among viewer_count, online_count and
        // online, and is never negative.
        long online = RoomJsonKt.viewerCount(item);
        // With neither live key present the room counts as live, so isPlayable then depends only
        // on the RTC channel and token.
        boolean isLive = item.has("is_live") ? item.optBoolean("is_live") : item.has("isLive") ? item.optBoolean("isLive") : true;
        int ticketShowStatus = TicketStatusKt.parseTicketShowStatus(item);
        return new LiveFeedRoom(roomId, title, cover, hostName, hostAvatar, hostRtcValue, rtcChannel, rtcToken, rtcUid, heat, online, isLive, ticketShowStatus);
    }

    // Reads a non-negative int from a number or numeric string; 0 when absent or out of range.
    public final int readIntField(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) {
            return 0;
        }
        Object raw = json.opt(key);
        if (raw == null) {
            return 0;
        }
        long parsed;
        if (raw instanceof Integer) {
            // An Integer is clamped, so -5 gives 0, while the wider paths below reject
            // out-of-range values outright.
            return Math.max(((Number) raw).intValue(), 0);
        }
        if (raw instanceof Long) {
            parsed = ((Number) raw).longValue();
        } else if (raw instanceof Number) {
            // Other Number types such as Double are truncated: 12.7 gives 12.
            parsed = ((Number) raw).longValue();
        } else if (raw instanceof String) {
            // Only whole-number strings parse: "42" gives 42, while "4.2" or "" gives 0.
            Long l = StringsKt.toLongOrNull((String) raw);
            if (l == null) {
                return 0;
            }
            parsed = l;
        } else {
            return 0;
        }
        // 2147483648 is 2^31, so this keeps the value within int range before the cast; 3000000000
        // gives 0 rather than a wrapped negative number.
        if (parsed < 0 || parsed >= 2147483648L) {
            return 0;
        }
        return (int) parsed;
    }

    // Rethrows a checked exception (such as JSONException) without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so callers need no throws clause.
        // The method never returns normally; its RuntimeException return type only lets callers
        // write throw rethrowUnchecked(...), so the compiler treats the catch branch as ending
        // there.
        throw (T) thrown;
    }
}
