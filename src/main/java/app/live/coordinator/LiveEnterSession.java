/*
 * Immutable record of one room entry: the server session ID, the RTC channel and token, RTC user
 * IDs for the user and the host, the IM channel, app key, user ID and token, a token expiry value
 * and an online count. Every string field is required by the constructor and the numeric fields
 * are primitives, so no field can be null. toMap flattens it into a string-keyed map that the
 * snapshot nests under its session key. equals and hashCode compare all twelve fields, so sessions
 * that differ in any value, such as a changed token, are not equal.
 */
package app.live.coordinator;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * 当前入房 session 摘要。
 *
 * @param roomId 房间 ID
 * @param sessionId 服务端会话 ID
 * @param rtcChannel RTC 频道
 * @param rtcToken RTC 令牌
 * @param rtcUid RTC 用户 ID
 * @param hostUid 主播 RTC UID
 * @param imChannel IM 频道
 * @param imAppKey IM 应用 key
 * @param imUserId IM 用户 ID
 * @param imToken IM 令牌
 * @param tokenExpireAt 令牌过期时间
 * @param onlineCount 在线人数
 */
public final class LiveEnterSession {

    public final
    String roomId;

    public final
    long sessionId;

    public final
    String rtcChannel;

    public final
    String rtcToken;

    /**
     * RTC user ID kept apart from hostUid; toMap exposes it under the key uid rather than rtcUid.
     */
    public final
    int rtcUid;

    public final
    int hostUid;

    public final
    String imChannel;

    public final
    String imAppKey;

    public final
    String imUserId;

    public final
    String imToken;

    /**
     * This class never compares it with a clock; it is only stored, mapped, hashed and compared.
     */
    public final
    long tokenExpireAt;

    public final
    int onlineCount;

    public
    LiveEnterSession(String roomId, long sessionId, String rtcChannel, String rtcToken, int rtcUid, int hostUid, String imChannel, String imAppKey, String imUserId, String imToken, long tokenExpireAt, int onlineCount) {
        // All seven string arguments are checked, each throwing on null before any assignment; the
        // int and long arguments cannot be null, so they need no check.
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(rtcChannel, "rtcChannel");
        Intrinsics.checkNotNullParameter(rtcToken, "rtcToken");
        Intrinsics.checkNotNullParameter(imChannel, "imChannel");
        Intrinsics.checkNotNullParameter(imAppKey, "imAppKey");
        Intrinsics.checkNotNullParameter(imUserId, "imUserId");
        Intrinsics.checkNotNullParameter(imToken, "imToken");
        this.roomId = roomId;
        this.sessionId = sessionId;
        this.rtcChannel = rtcChannel;
        this.rtcToken = rtcToken;
        this.rtcUid = rtcUid;
        this.hostUid = hostUid;
        this.imChannel = imChannel;
        this.imAppKey = imAppKey;
        this.imUserId = imUserId;
        this.imToken = imToken;
        this.tokenExpireAt = tokenExpireAt;
        this.onlineCount = onlineCount;
    }

    public
    String getRoomId() {
        return this.roomId;
    }

    public
    String getRtcChannel() {
        return this.rtcChannel;
    }

    public
    String getRtcToken() {
        return this.rtcToken;
    }

    public
    int getRtcUid() {
        return this.rtcUid;
    }

    public
    String getImChannel() {
        return this.imChannel;
    }

    public
    String getImAppKey() {
        return this.imAppKey;
    }

    public
    String getImUserId() {
        return this.imUserId;
    }

    public
    String getImToken() {
        return this.imToken;
    }

    public
    long getTokenExpireAt() {
        return this.tokenExpireAt;
    }

    public
    int getHostUid() {
        return this.hostUid;
    }

    public
    int getOnlineCount() {
        return this.onlineCount;
    }

    public
    Map<String, Object> toMap() {
        // Keys match the field names except rtcUid, which is written as uid. Longs and ints are
        // boxed as Long and Integer, so a reader of the map gets a Long for sessionId and
        // tokenExpireAt: a sessionId of 5 arrives as Long 5, not Integer 5.
        return MapsKt.mapOf(TuplesKt.to("roomId", this.roomId), TuplesKt.to("sessionId", Long.valueOf(this.sessionId)), TuplesKt.to("rtcChannel", this.rtcChannel), TuplesKt.to("rtcToken", this.rtcToken), TuplesKt.to("uid", Integer.valueOf(this.rtcUid)), TuplesKt.to("hostUid", Integer.valueOf(this.hostUid)), TuplesKt.to("imChannel", this.imChannel), TuplesKt.to("imAppKey", this.imAppKey), TuplesKt.to("imUserId", this.imUserId), TuplesKt.to("imToken", this.imToken), TuplesKt.to("tokenExpireAt", Long.valueOf(this.tokenExpireAt)), TuplesKt.to("onlineCount", Integer.valueOf(this.onlineCount)));
    }

    @Override
    public
    String toString() {
        return "LiveEnterSession(roomId=" + this.roomId + ", sessionId=" + this.sessionId + ", rtcChannel=" + this.rtcChannel + ", rtcToken=" + this.rtcToken + ", rtcUid=" + this.rtcUid + ", hostUid=" + this.hostUid + ", imChannel=" + this.imChannel + ", imAppKey=" + this.imAppKey + ", imUserId=" + this.imUserId + ", imToken=" + this.imToken + ", tokenExpireAt=" + this.tokenExpireAt + ", onlineCount=" + this.onlineCount + ")";
    }

    @Override
    public
    int hashCode() {
        // No null guards are needed because the constructor rejects null strings; the fold
        // multiplies by 31 before each next field, in the same order as equals, and wraps on
        // overflow.
        int hash = this.roomId.hashCode() * 31;
        return ((((((((((((((((((((hash + Long.hashCode(this.sessionId)) * 31) + this.rtcChannel.hashCode()) * 31) + this.rtcToken.hashCode()) * 31) + Integer.hashCode(this.rtcUid)) * 31) + Integer.hashCode(this.hostUid)) * 31) + this.imChannel.hashCode()) * 31) + this.imAppKey.hashCode()) * 31) + this.imUserId.hashCode()) * 31) + this.imToken.hashCode()) * 31) + Long.hashCode(this.tokenExpireAt)) * 31) + Integer.hashCode(this.onlineCount);
    }

    @Override
    public
    boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiveEnterSession)) {
            return false;
        }
        LiveEnterSession liveEnterSession = (LiveEnterSession) obj;
        // Fields are compared in declaration order and the first mismatch returns false, so a
        // change in onlineCount alone still makes two sessions unequal.
        if (!Intrinsics.areEqual(this.roomId, liveEnterSession.roomId)) {
            return false;
        }
        // Primitive fields use direct comparison; strings go through the null-safe areEqual.
        if (this.sessionId != liveEnterSession.sessionId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.rtcChannel, liveEnterSession.rtcChannel)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.rtcToken, liveEnterSession.rtcToken)) {
            return false;
        }
        if (this.rtcUid != liveEnterSession.rtcUid) {
            return false;
        }
        if (this.hostUid != liveEnterSession.hostUid) {
            return false;
        }
        if (!Intrinsics.areEqual(this.imChannel, liveEnterSession.imChannel)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.imAppKey, liveEnterSession.imAppKey)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.imUserId, liveEnterSession.imUserId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.imToken, liveEnterSession.imToken)) {
            return false;
        }
        if (this.tokenExpireAt != liveEnterSession.tokenExpireAt) {
            return false;
        }
        if (this.onlineCount != liveEnterSession.onlineCount) {
            return false;
        }
        return true;
    }
}
