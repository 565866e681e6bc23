package app.im;

import D4.q_2;

import Q4.a_2;

import R4.m_2;

public final class RoomSyncTask extends m_2 implements a_2 {
    public final long sequence;
    public final ChatConnection chatConnection;
    public final String roomId;

    public RoomSyncTask(long sequence, ChatConnection chatConnection, String roomId) {
        this.sequence = sequence;
        this.chatConnection = chatConnection;
        this.roomId = roomId;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return q_2.a;
    }

    public final void run() {
        // Only a sequence above the last recorded one runs, so out-of-order or repeated syncs are
        // dropped. Shares lastSyncSeq with RoomSyncRetryTask.
        if (this.sequence <= ChatConnection.getLastSyncSeq(this.chatConnection)) {
            return;
        }
        ChatConnection.setLastSyncSeq(this.chatConnection, this.sequence);
        ChatConnection.syncRoom(this.chatConnection, this.roomId);
    }
}
