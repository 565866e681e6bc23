/*
 * Immutable value describing one room card in the feeds: its id, display text and images, host and
 * RTC join details, counters, live flag and ticket status. LiveFeedRepo.parseRoom creates it,
 * LiveFeedRoomMapKt turns it back into a map, and RoomMerger removes duplicates by roomId.
 * Equality, hashing and copying cover all thirteen fields, and two predicates decide whether the
 * room can be joined.
 */
package live.feed;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.text.StringsKt;

public final class LiveFeedRoom {
    /**
     * Never null; RoomMerger uses it as the identity when removing duplicates.
     */
    public final String roomId;
    public final String title;
    /**
     * When built by parseRoom this already holds the URL as resolved by the domain router, as does
     * hostAvatar.
     */
    public final String coverUrl;
    public final String hostName;
    public final String hostAvatar;
    /**
     * Host RTC uid; 0 when the response carried none.
     */
    public final int hostUid;
    public final String rtcChannel;
    public final String rtcToken;
    /**
     * Taken from rtc_token_uid, 0 when absent.
     */
    public final int rtcUid;
    public final long heat;
    public final long onlineCount;
    public final boolean isLive;
    public final int ticketShowStatus;

    /**
     * Each string argument is checked for null and rejected with an exception before any field is
     * set; the numbers and flags are taken as given.
     */
    public LiveFeedRoom(String roomId, String title, String coverUrl, String hostName, String hostAvatar, int hostUid, String rtcChannel, String rtcToken, int rtcUid, long heat, long onlineCount, boolean isLive, int ticketShowStatus) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(coverUrl, "coverUrl");
        Intrinsics.checkNotNullParameter(hostName, "hostName");
        Intrinsics.checkNotNullParameter(hostAvatar, "hostAvatar");
        Intrinsics.checkNotNullParameter(rtcChannel, "rtcChannel");
        Intrinsics.checkNotNullParameter(rtcToken, "rtcToken");
        this.roomId = roomId;
        this.title = title;
        this.coverUrl = coverUrl;
        this.hostName = hostName;
        this.hostAvatar = hostAvatar;
        this.hostUid = hostUid;
        this.rtcChannel = rtcChannel;
        this.rtcToken = rtcToken;
        this.rtcUid = rtcUid;
        this.heat = heat;
        this.onlineCount = onlineCount;
        this.isLive = isLive;
        this.ticketShowStatus = ticketShowStatus;
    }

    /**
     * Fills a default for each argument whose bit is set in mask, from bit 2 for title to bit 4096
     * for ticketShowStatus: strings become "", numbers 0 and isLive true. Bit 1 is never tested,
     * so roomId must always be supplied. For example, mask 6144 (2048|4096) keeps every argument
     * except isLive, which becomes true, and ticketShowStatus, which becomes 0.
     */
    public LiveFeedRoom(String roomId, String title, String coverUrl, String hostName, String hostAvatar, int hostUid, String rtcChannel, String rtcToken, int rtcUid, long heat, long onlineCount, boolean isLive, int ticketShowStatus, int mask, DefaultConstructorMarker marker) {
        this(roomId, (mask & 2) != 0 ? "" : title, (mask & 4) != 0 ? "" : coverUrl, (mask & 8) != 0 ? "" : hostName, (mask & 16) != 0 ? "" : hostAvatar, (mask & 32) != 0 ? 0 : hostUid, (mask & 64) != 0 ? "" : rtcChannel, (mask & 128) == 0 ? rtcToken : "", (mask & 256) != 0 ? 0 : rtcUid, (mask & 512) != 0 ? 0L : heat, (mask & 1024) == 0 ? onlineCount : 0L, (mask & 2048) != 0 ? true : isLive, (mask & 4096) != 0 ? 0 : ticketShowStatus);
    }

    public final String getRoomId() {
        return this.roomId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getCoverUrl() {
        return this.coverUrl;
    }

    public final String getHostName() {
        return this.hostName;
    }

    public final String getHostAvatar() {
        return this.hostAvatar;
    }

    public final int getHostUid() {
        return this.hostUid;
    }

    public final String getRtcChannel() {
        return this.rtcChannel;
    }

    public final String getRtcToken() {
        return this.rtcToken;
    }

    public final int getRtcUid() {
        return this.rtcUid;
    }

    public final long getHeat() {
        return this.heat;
    }

    public final long getOnlineCount() {
        return this.onlineCount;
    }

    public final boolean isLive() {
        return this.isLive;
    }

    public final int getTicketShowStatus() {
        return this.ticketShowStatus;
    }

    /**
     * Joinable only when the room is live and both channel and token are non-blank: isLive true
     * with token " " gives false.
     */
    public final boolean isPlayable() {
        return this.isLive && !StringsKt.isBlank(this.rtcChannel) && !StringsKt.isBlank(this.rtcToken);
    }

    /**
     * Channel and token are both set; unlike isPlayable, the live flag is not looked at.
     */
    public final boolean getHasCredentials() {
        return !StringsKt.isBlank(this.rtcChannel) && !StringsKt.isBlank(this.rtcToken);
    }

    /**
     * Builds a new room from all thirteen arguments with the same null checks as the constructor;
     * none of the receiver's values are used here.
     */
    public final LiveFeedRoom copy(String roomId, String title, String coverUrl, String hostName, String hostAvatar, int hostUid, String rtcChannel, String rtcToken, int rtcUid, long heat, long onlineCount, boolean isLive, int ticketShowStatus) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(coverUrl, "coverUrl");
        Intrinsics.checkNotNullParameter(hostName, "hostName");
        Intrinsics.checkNotNullParameter(hostAvatar, "hostAvatar");
        Intrinsics.checkNotNullParameter(rtcChannel, "rtcChannel");
        Intrinsics.checkNotNullParameter(rtcToken, "rtcToken");
        return new LiveFeedRoom(roomId, title, coverUrl, hostName, hostAvatar, hostUid, rtcChannel, rtcToken, rtcUid, heat, onlineCount, isLive, ticketShowStatus);
    }

    /**
     * Each set bit in mask takes that field from the given room instead of from the argument, in
     * declaration order from bit 1 for roomId to bit 4096 for ticketShowStatus. Mask 7679 (all
     * thirteen bits, 8191, minus 512) takes everything from the room except heat, which comes from
     * the argument.
     */
    public static LiveFeedRoom copy$default(LiveFeedRoom liveFeedRoom, String roomId, String title, String coverUrl, String hostName, String hostAvatar, int hostUid, String rtcChannel, String rtcToken, int rtcUid, long heat, long onlineCount, boolean isLive, int ticketShowStatus, int mask, Object marker) {
        if ((mask & 1) != 0) {
            roomId = liveFeedRoom.roomId;
        }
        if ((mask & 2) != 0) {
            title = liveFeedRoom.title;
        }
        if ((mask & 4) != 0) {
            coverUrl = liveFeedRoom.coverUrl;
        }
        if ((mask & 8) != 0) {
            hostName = liveFeedRoom.hostName;
        }
        if ((mask & 16) != 0) {
            hostAvatar = liveFeedRoom.hostAvatar;
        }
        if ((mask & 32) != 0) {
            hostUid = liveFeedRoom.hostUid;
        }
        if ((mask & 64) != 0) {
            rtcChannel = liveFeedRoom.rtcChannel;
        }
        if ((mask & 128) != 0) {
            rtcToken = liveFeedRoom.rtcToken;
        }
        if ((mask & 256) != 0) {
            rtcUid = liveFeedRoom.rtcUid;
        }
        if ((mask & 512) != 0) {
            heat = liveFeedRoom.heat;
        }
        if ((mask & 1024) != 0) {
            onlineCount = liveFeedRoom.onlineCount;
        }
        if ((mask & 2048) != 0) {
            isLive = liveFeedRoom.isLive;
        }
        if ((mask & 4096) != 0) {
            ticketShowStatus = liveFeedRoom.ticketShowStatus;
        }
        return liveFeedRoom.copy(roomId, title, coverUrl, hostName, hostAvatar, hostUid, rtcChannel, rtcToken, rtcUid, heat, onlineCount, isLive, ticketShowStatus);
    }

    @Override
    public String toString() {
        // Prints all thirteen fields in declaration order.
        return "LiveFeedRoom(roomId=" + this.roomId + ", title=" + this.title + ", coverUrl=" + this.coverUrl + ", hostName=" + this.hostName + ", hostAvatar=" + this.hostAvatar + ", hostUid=" + this.hostUid + ", rtcChannel=" + this.rtcChannel + ", rtcToken=" + this.rtcToken + ", rtcUid=" + this.rtcUid + ", heat=" + this.heat + ", onlineCount=" + this.onlineCount + ", isLive=" + this.isLive + ", ticketShowStatus=" + this.ticketShowStatus + ")";
    }

    @Override
    public int hashCode() {
        // Combines all thirteen fields with the multiply-by-31 pattern, in the same order in which
        // equals compares them, so equal rooms hash alike.
        return (((((((((((((((((((((((this.roomId.hashCode() * 31) + this.title.hashCode()) * 31) + this.coverUrl.hashCode()) * 31) + this.hostName.hashCode()) * 31) + this.hostAvatar.hashCode()) * 31) + Integer.hashCode(this.hostUid)) * 31) + this.rtcChannel.hashCode()) * 31) + this.rtcToken.hashCode()) * 31) + Integer.hashCode(this.rtcUid)) * 31) + Long.hashCode(this.heat)) * 31) + Long.hashCode(this.onlineCount)) * 31) + Boolean.hashCode(this.isLive)) * 31) + Integer.hashCode(this.ticketShowStatus);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LiveFeedRoom)) {
            return false;
        }
        LiveFeedRoom liveFeedRoom = (LiveFeedRoom) other;
        // Every field must match, so two snapshots of one room that differ only in heat or
        // onlineCount are unequal; deduplication by room has to compare roomId rather than the
        // whole object.
        return Intrinsics.areEqual(this.roomId, liveFeedRoom.roomId) && Intrinsics.areEqual(this.title, liveFeedRoom.title) && Intrinsics.areEqual(this.coverUrl, liveFeedRoom.coverUrl) && Intrinsics.areEqual(this.hostName, liveFeedRoom.hostName) && Intrinsics.areEqual(this.hostAvatar, liveFeedRoom.hostAvatar) && this.hostUid == liveFeedRoom.hostUid && Intrinsics.areEqual(this.rtcChannel, liveFeedRoom.rtcChannel) && Intrinsics.areEqual(this.rtcToken, liveFeedRoom.rtcToken) && this.rtcUid == liveFeedRoom.rtcUid && this.heat == liveFeedRoom.heat && this.onlineCount == liveFeedRoom.onlineCount && this.isLive == liveFeedRoom.isLive && this.ticketShowStatus == liveFeedRoom.ticketShowStatus;
    }
}
