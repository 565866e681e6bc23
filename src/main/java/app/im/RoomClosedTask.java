/*
 * Handles a room-closed callback on the queue. It acts only when the closed room is the active
 * one: it clears the pending room if that names the same room, then fails the login with 705.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RoomClosedTask extends Lambda implements Function0 {
    public final String roomId;
    public final ImManager chatConnection;

    public RoomClosedTask(String roomId, ImManager chatConnection) {
        super(0);
        this.roomId = roomId;
        this.chatConnection = chatConnection;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        if (Intrinsics.areEqual(this.roomId, ImManager.getActiveRoomId(this.chatConnection))) {
            if (Intrinsics.areEqual(ImManager.getPendingRoomId(this.chatConnection), this.roomId)) {
                ImManager.setPendingRoomId(this.chatConnection, null);
            }
            // Unlike RoomErrorTask, the active room id is left set here; only the pending id is
            // cleared.
            ImManager.failLogin(this.chatConnection, 705);
        }
    }
}
