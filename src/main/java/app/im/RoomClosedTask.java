package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RoomClosedTask extends Lambda implements Function0 {
    public final String roomId;
    public final ChatConnection chatConnection;

    public RoomClosedTask(String roomId, ChatConnection chatConnection) {
        this.roomId = roomId;
        this.chatConnection = chatConnection;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        // Unlike RoomErrorTask, the active room id is left unchanged here. Only the pending id may
        // be cleared before failLogin with 705.
        if (Intrinsics.areEqual(this.roomId, ChatConnection.getActiveRoomId(this.chatConnection))) {
            if (Intrinsics.areEqual(ChatConnection.getPendingRoomId(this.chatConnection), this.roomId)) {
                ChatConnection.setPendingRoomId(this.chatConnection, (String) null);
            }
            ChatConnection.failLogin(this.chatConnection, 705);
        }
    }
}
