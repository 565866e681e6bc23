package app.im;

import D4.q_2;

import Q4.a_2;
import Q4.l_2;

import R4.m_2;

public final class TokenExpiredTask extends m_2 implements a_2 {
    public final ChatConnection chatConnection;

    public TokenExpiredTask(ChatConnection chatConnection) {
        this.chatConnection = chatConnection;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return q_2.a;
    }

    public final void run() {
        // A TERMINAL connection ignores expiry. Otherwise refreshing stops, the state goes to
        // DISCONNECTED, and room and session are cleared before listeners are notified.
        if (ChatConnection.getState(this.chatConnection) != ChatConnection.ConnectionState.TERMINAL) {
            ChatConnection.setTokenExpired(this.chatConnection, true);
            ChatConnection.setRefreshing(this.chatConnection, false);
            ChatConnection.setState(this.chatConnection, ChatConnection.ConnectionState.DISCONNECTED);
            ChatConnection.setActiveRoomId(this.chatConnection, (String) null);
            ChatConnection.clearSession(this.chatConnection);
            // Error 108 is reported only when no sync is pending.
            if (!ChatConnection.isSyncPending(this.chatConnection)) {
                ChatConnection.reportError(this.chatConnection, 108, ChatConnection.ErrorSource.TOKEN, true);
            }
            ChatConnection.notifyListeners(this.chatConnection);
            l_2<Boolean, q_2> tokenCallback = this.chatConnection.getTokenCallback();
            // Passes true for an expired token, whereas TokenWillExpireTask passes false.
            if (tokenCallback != null) {
                tokenCallback.invoke(true);
            }
        }
    }
}
