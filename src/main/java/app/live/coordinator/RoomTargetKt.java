package app.live.coordinator;

import kotlin.jvm.internal.Intrinsics;

public final class RoomTargetKt {
    public static final boolean isTargetOnly(String currentRoomId, String targetRoomId, boolean failed, String ticketRoomId) {
        Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");
        // A null currentRoomId gives false; a null ticketRoomId counts as differing from the
        // target.
        return Intrinsics.areEqual(currentRoomId, targetRoomId) && !failed && !Intrinsics.areEqual(ticketRoomId, targetRoomId);
    }
}
