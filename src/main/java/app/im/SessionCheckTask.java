package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SessionCheckTask extends Lambda implements Function0 {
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
        return Unit.INSTANCE;
    }

    public final void run() {
        if (this.closeId == ChatConnection.getCloseId(this.chatConnection)) {
            // The pending flag is cleared whenever the closeId matches, even when the request
            // below is skipped.
            ChatConnection.setTokenCheckPending(this.chatConnection, false);
            // Every captured value must still match: same attempt, same last ack id, and room per
            // Intrinsics.areEqual. The connection must also be authenticated, CONNECTED, not closing and without
            // a pending sync.
            if (!ChatConnection.isClosing(this.chatConnection) && ChatConnection.isAuthenticated(this.chatConnection) && this.attemptId == ChatConnection.getAttemptId(this.chatConnection) && this.lastAckId == ChatConnection.getLastAckId(this.chatConnection) && Intrinsics.areEqual(this.roomId, ChatConnection.getActiveRoomId(this.chatConnection)) && ChatConnection.getState(this.chatConnection) == ChatConnection.ConnectionState.CONNECTED && !ChatConnection.isSyncPending(this.chatConnection)) {
                ChatConnection.requestSessionCheck(this.chatConnection);
            }
        }
    }
}
