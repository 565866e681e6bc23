package app.live.coordinator;

import kotlin.jvm.internal.Intrinsics;

public final class RoomVisibilityKt {
    public static final boolean isTargetVisible(boolean containerRoomReady, String targetRoomId, String currentRoomId, boolean overlayLoading, boolean overlayError, boolean containerError) {
        Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");
        if (!Intrinsics.areEqual(currentRoomId, targetRoomId)) {
            return false;
        }
        if (!overlayLoading && !overlayError && !containerError) {
            return false;
        }
        // Reached only with some flag set. containerError alone also needs containerRoomReady, so
        // an error with the room not ready gives false.
        return containerRoomReady || overlayLoading || overlayError;
    }
}
