package app.im;

import D4.q_2;

import Q4.a_2;

import R4.l_2;
import R4.m_2;

public final class RoomClosedTask extends m_2 implements a_2 {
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
        return q_2.a;
    }

    public final void run() {
        // Unlike RoomErrorTask, the active room id is left unchanged here. Only the pending id may
        // be cleared before failLogin with 705.
        if (l_2.a(this.roomId, ChatConnection.getActiveRoomId(this.chatConnection))) {
            if (l_2.a(ChatConnection.getPendingRoomId(this.chatConnection), this.roomId)) {
                ChatConnection.setPendingRoomId(this.chatConnection, (String) null);
            }
            ChatConnection.failLogin(this.chatConnection, 705);
        }
    }
}
