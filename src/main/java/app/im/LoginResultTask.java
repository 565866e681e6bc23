package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class LoginResultTask extends Lambda implements Function0 {
    public final long attemptId;
    public final ChatConnection chatConnection;
    public final long requestId;
    public final int resultCode;

    public LoginResultTask(long attemptId, ChatConnection chatConnection, long requestId, int resultCode) {
        this.attemptId = attemptId;
        this.chatConnection = chatConnection;
        this.requestId = requestId;
        this.resultCode = resultCode;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        // Results for an older attempt or request are dropped, because both ids must match the
        // connection's current ones.
        if (this.attemptId == ChatConnection.getAttemptId(this.chatConnection) && this.requestId == ChatConnection.getRequestId(this.chatConnection)) {
            // A nonzero code is a failure. It is reported, recorded with the flag true and logged,
            // and nothing below runs.
            if (this.resultCode != 0) {
                ChatConnection.reportError(this.chatConnection, this.resultCode, ChatConnection.ErrorSource.CONFIG, false);
                ChatConnection.setFailure(this.chatConnection, this.resultCode, true);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("initialize failed code=");
                sb2.append(this.resultCode);
                ChatConnection.getLogger(this.chatConnection).invoke(sb2.toString());
                return;
            }
            // The sequence number is incremented before it is formatted and sent, so after
            // sequence 4 the sent value is 5. This runs once until initialized is reset.
            if (!ChatConnection.isInitialized(this.chatConnection)) {
                ChatConnection.SequenceTracker sequencer = ChatConnection.getSequencer(this.chatConnection);
                ChatConnection chatConnection = this.chatConnection;
                ChatConnection.setSequenceNo(chatConnection, ChatConnection.getSequenceNo(chatConnection) + 1L);
                sequencer.send(ChatConnection.formatSequence(chatConnection, ChatConnection.getSequenceNo(chatConnection)));
                ChatConnection.setInitialized(this.chatConnection, true);
            }
            ChatConnection.SessionInfo sessionInfo = ChatConnection.getSessionInfo(this.chatConnection);
            if (sessionInfo != null) {
                // If the sequencer rejects the token, the connection drops back to DISCONNECTED
                // and schedules a reconnect instead of connecting.
                if (!ChatConnection.getSequencer(this.chatConnection).verifyToken(sessionInfo.getToken())) {
                    ChatConnection.setState(this.chatConnection, ChatConnection.ConnectionState.DISCONNECTED);
                    ChatConnection.scheduleReconnect(this.chatConnection, this.attemptId);
                    return;
                }
                ChatConnection.setState(this.chatConnection, ChatConnection.ConnectionState.CONNECTED);
                ChatConnection.startHeartbeat(this.chatConnection);
                ChatConnection.notifyListeners(this.chatConnection);
                // A session check is requested only when authenticated and with no sync pending.
                if (ChatConnection.isAuthenticated(this.chatConnection) && !ChatConnection.isSyncPending(this.chatConnection)) {
                    ChatConnection.requestSessionCheck(this.chatConnection);
                }
            }
        }
    }
}
