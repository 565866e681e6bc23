package app.rtc;

import kotlin.jvm.internal.Intrinsics;

/** Stateless session-matching checks shared by RTC callbacks and timers. */
public final class RtcSessionChecks {

    /** Returns true unless the slot is alive, active and still belongs to the current room. */
    public static boolean isSlotStale(
            String currentRoomId,
            String slotRoomId,
            boolean isActive,
            boolean isAlive
    ) {
        Intrinsics.checkNotNullParameter(slotRoomId, "slotRoomId");
        // currentRoomId may be null; a null current room never equals the non-null slot room, so
        // the slot counts as stale.
        return !isAlive || !Intrinsics.areEqual(currentRoomId, slotRoomId) || !isActive;
    }

    /** Returns true when the session targets the requested room and channel and is joining or joined. */
    public static boolean isActiveFor(
            String currentRoomId,
            String sessionChannel,
            SessionState sessionState,
            String requestedRoomId,
            String requestedChannel
    ) {
        Intrinsics.checkNotNullParameter(requestedRoomId, "requestedRoomId");
        Intrinsics.checkNotNullParameter(requestedChannel, "requestedChannel");
        // A null current room or session channel never matches, since the requested values are
        // non-null.
        if (!Intrinsics.areEqual(currentRoomId, requestedRoomId) ||
                !Intrinsics.areEqual(sessionChannel, requestedChannel)) {
            return false;
        }
        // Any other session state counts as inactive, even when room and channel match.
        return sessionState == SessionState.JOINING || sessionState == SessionState.JOINED;
    }

    /**
     * Physical first-frame signals always pass; other signals pass only while no audience frame
     * has been rendered.
     */
    public static boolean isFirstFrameAllowed(RtcSignal signal, boolean hasRenderedAudienceFrame) {
        Intrinsics.checkNotNullParameter(signal, "signal");
        // Once an audience frame has rendered, only PHYSICAL_FIRST_FRAME is still let through.
        return signal == RtcSignal.PHYSICAL_FIRST_FRAME || !hasRenderedAudienceFrame;
    }

    /** Audio stays hard-muted unless this is the active room with audio subscribed and enabled. */
    public static boolean shouldHardMuteAudio(String activeRoomId, String roomId, boolean subscribeAudio, boolean audioEnabled) {
        return !(Intrinsics.areEqual(activeRoomId, roomId) && subscribeAudio && audioEnabled);
    }
}
