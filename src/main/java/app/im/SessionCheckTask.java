package app.im;

import D4.q_2;

import Q4.a_2;

import R4.l_2;
import R4.m_2;

public final class SessionCheckTask extends m_2 implements a_2 {
    public final long closeId;
    public final ChatConnection chatConnection;
    public final long attemptId;
    public final long lastAckId;
    public final String roomId;

    public SessionCheckTask(long closeId, ChatConnection chatConnection, long attemptId, long lastAckId, String roomId) {
        this.closeId = closeId;
        this.chatConnection = chatConnection;
        this.attemptId = attemptId;
        this.lastAckId = lastAckId;
        this.roomId = roomId;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return q_2.a;
    }

    public final void run() {
        if (this.closeId == ChatConnection.getCloseId(this.chatConnection)) {
            // The pending flag is cleared whenever the closeId matches, even when the request
            // below is skipped.
            ChatConnection.setTokenCheckPending(this.chatConnection, false);
            // Every captured value must still match: same attempt, same last ack id, and room per
            // l_2.a. The connection must also be authenticated, CONNECTED, not closing and without
            // a pending sync.
            if (!ChatConnection.isClosing(this.chatConnection) && ChatConnection.isAuthenticated(this.chatConnection) && this.attemptId == ChatConnection.getAttemptId(this.chatConnection) && this.lastAckId == ChatConnection.getLastAckId(this.chatConnection) && l_2.a(this.roomId, ChatConnection.getActiveRoomId(this.chatConnection)) && ChatConnection.getState(this.chatConnection) == ChatConnection.ConnectionState.CONNECTED && !ChatConnection.isSyncPending(this.chatConnection)) {
                ChatConnection.requestSessionCheck(this.chatConnection);
            }
        }
    }
}
