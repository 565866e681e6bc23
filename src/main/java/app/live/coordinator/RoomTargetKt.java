package app.live.coordinator;

import kotlin.jvm.internal.Intrinsics;

public final class RoomTargetKt {
    public static final boolean isTargetOnly(String currentRoomId, String targetRoomId, boolean containerResolved, String resolvedRoomId) {
        Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");
        // A null currentRoomId gives false; a null resolvedRoomId counts as differing from the
        // target.
        return Intrinsics.areEqual(currentRoomId, targetRoomId) && !containerResolved && !Intrinsics.areEqual(resolvedRoomId, targetRoomId);
    }
}
