package app.live.coordinator;

import kotlin.jvm.internal.Intrinsics;

public final class RoomTargetKt {
    public static final boolean isTargetOnly(String currentRoomId, String targetRoomId, boolean failed, String intentRoomId) {
        Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");
        // A null currentRoomId gives false; a null intentRoomId counts as differing from the
        // target.
        return Intrinsics.areEqual(currentRoomId, targetRoomId) && !failed && !Intrinsics.areEqual(intentRoomId, targetRoomId);
    }
}
