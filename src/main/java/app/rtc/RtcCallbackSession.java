/*
 * Holds an immutable snapshot of a session's identifiers (a generation counter, room, channel,
 * expected host uid and two further generation values) and decides whether an incoming callback
 * still belongs to that session. matches compares the callback's identifying values field by field
 * and then checks the remote uid. matchesPendingJoin adds join-state conditions on top of matches.
 * equals and hashCode cover all six fields.
 */
package app.rtc;

import kotlin.jvm.internal.Intrinsics;
import android.text.TextUtils;

/**
 * Identifies which room session is still allowed to receive SDK callbacks.
 */
public final class RtcCallbackSession {
    /**
     * Compared exactly against the callback's generation, so a callback carrying an older or newer
     * generation is rejected by matches.
     */
    public final int generation;
    public final String roomId;
    public final String channel;
    /**
     * A value of zero or below makes matchesExpectedHostUid accept any remote uid.
     */
    public final int expectedHostUid;
    public final int activeDefaultGeneration;
    public final int awaitingDefaultJoinGeneration;

    public RtcCallbackSession(
            int generation,
            String roomId,
            String channel,
            int expectedHostUid,
            int activeDefaultGeneration,
            int awaitingDefaultJoinGeneration) {
        this.generation = generation;
        this.roomId = roomId;
        this.channel = channel;
        this.expectedHostUid = expectedHostUid;
        this.activeDefaultGeneration = activeDefaultGeneration;
        this.awaitingDefaultJoinGeneration = awaitingDefaultJoinGeneration;
    }

    public int getGeneration() {
        return generation;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getChannel() {
        return channel;
    }

    public int getExpectedHostUid() {
        return expectedHostUid;
    }

    public int getActiveDefaultGeneration() {
        return activeDefaultGeneration;
    }

    public int getAwaitingDefaultJoinGeneration() {
        return awaitingDefaultJoinGeneration;
    }

    public boolean matches(
            int callbackGeneration,
            String callbackRoomId,
            String callbackChannel,
            int callbackExpectedHostUid,
            int remoteUid) {
        if (generation != callbackGeneration) {
            return false;
        }
        // A null or empty roomId never matches, even when the callback's room id is also null or
        // empty, so a session without a room rejects every callback.
        if (this.roomId == null || TextUtils.isEmpty(this.roomId) || !Intrinsics.areEqual(this.roomId, callbackRoomId)) {
            return false;
        }
        if (this.channel == null
                || TextUtils.isEmpty(this.channel)
                || !Intrinsics.areEqual(this.channel, callbackChannel)) {
            return false;
        }
        // The expected host uid must match exactly here, even when it is zero or negative; only
        // the remote uid check below treats non-positive values as wildcards.
        if (this.expectedHostUid != callbackExpectedHostUid) {
            return false;
        }
        // A remoteUid of zero or less skips the host check. Example with expectedHostUid 100:
        // remoteUid 0 passes, 100 passes, 200 fails; with expectedHostUid 0, remoteUid 200 passes.
        return remoteUid <= 0 || matchesExpectedHostUid(remoteUid);
    }

    public boolean matchesPendingJoin(
            int callbackGeneration,
            String callbackRoomId,
            String callbackChannel,
            int callbackExpectedHostUid,
            int joinSuccessGeneration,
            boolean hasError,
            boolean shouldRetryJoin,
            boolean hasJoined,
            boolean isJoining,
            int remoteUid) {
        // Beyond matches, the callback generation must also equal both activeDefaultGeneration and
        // joinSuccessGeneration, and the join must be idle with no error, no pending retry, not
        // joined and not joining; any one of those flags set makes the result false.
        return matches(
                callbackGeneration,
                callbackRoomId,
                callbackChannel,
                callbackExpectedHostUid,
                remoteUid
        ) && activeDefaultGeneration == callbackGeneration
                && joinSuccessGeneration == callbackGeneration
                && !hasError
                && !shouldRetryJoin
                && !hasJoined
                && !isJoining;
    }

    public boolean matchesExpectedHostUid(int callbackUid) {
        return expectedHostUid <= 0 || callbackUid == expectedHostUid;
    }

    /**
     * Mixes the six fields with the usual multiply-by-31 chain, over the same fields equals
     * compares, so equal sessions hash alike.
     */
    @Override
    public int hashCode() {
        int result = Integer.hashCode(generation);
        result = 31 * result + (roomId == null ? 0 : roomId.hashCode());
        result = 31 * result + (channel == null ? 0 : channel.hashCode());
        result = 31 * result + Integer.hashCode(expectedHostUid);
        result = 31 * result + Integer.hashCode(activeDefaultGeneration);
        result = 31 * result + Integer.hashCode(awaitingDefaultJoinGeneration);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RtcCallbackSession)) {
            return false;
        }
        RtcCallbackSession that = (RtcCallbackSession) other;
        if (generation != that.generation) {
            return false;
        }
        if (!Intrinsics.areEqual(roomId, that.roomId)) {
            return false;
        }
        if (!Intrinsics.areEqual(channel, that.channel)) {
            return false;
        }
        if (expectedHostUid != that.expectedHostUid) {
            return false;
        }
        if (activeDefaultGeneration != that.activeDefaultGeneration) {
            return false;
        }
        return awaitingDefaultJoinGeneration == that.awaitingDefaultJoinGeneration;
    }

    @Override
    public String toString() {
        return "RtcCallbackSession("
                + "generation="
                + generation
                + ", roomId="
                + roomId
                + ", channel="
                + channel
                + ", expectedHostUid="
                + expectedHostUid
                + ", activeDefaultGeneration="
                + activeDefaultGeneration
                + ", awaitingDefaultJoinGeneration="
                + awaitingDefaultJoinGeneration
                + ")";
    }
}
