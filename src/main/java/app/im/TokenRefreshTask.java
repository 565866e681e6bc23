package app.im;

import D4.q_2;

import Q4.a_2;

import R4.m_2;

public final class TokenRefreshTask extends m_2 implements a_2 {
    public final long sequence;
    public final ChatConnection chatConnection;
    public final ChatConnection.SessionInfo session;

    public TokenRefreshTask(long sequence, ChatConnection chatConnection, ChatConnection.SessionInfo session) {
        this.sequence = sequence;
        this.chatConnection = chatConnection;
        this.session = session;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return q_2.a;
    }

    public final void run() {
        // Only a sequence above the last applied one triggers syncRooms. Equal or older ones, such
        // as late or duplicate tasks, are dropped.
        if (this.sequence <= ChatConnection.getLastRoomSeq(this.chatConnection)) {
            return;
        }
        ChatConnection.setLastRoomSeq(this.chatConnection, this.sequence);
        ChatConnection.syncRooms(this.chatConnection, this.session);
    }
}
