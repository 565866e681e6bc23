package app.live.coordinator;

import kotlin.jvm.internal.Intrinsics;

public final class RoomVisibilityKt {
    public static final boolean isTargetVisible(boolean allowSubscribe, String targetRoomId, String rtcCurrentRoomId, boolean rtcJoined, boolean storeHoldsRoom, boolean selectedRoomHint) {
        Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");
        if (!Intrinsics.areEqual(rtcCurrentRoomId, targetRoomId)) {
            return false;
        }
        if (!rtcJoined && !storeHoldsRoom && !selectedRoomHint) {
            return false;
        }
        // Reached only with some flag set. selectedRoomHint alone also needs allowSubscribe, so
        // the hint without allowSubscribe gives false.
        return allowSubscribe || rtcJoined || storeHoldsRoom;
    }
}
