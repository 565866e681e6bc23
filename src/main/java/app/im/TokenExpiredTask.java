package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class TokenExpiredTask extends Lambda implements Function0 {
    public final ChatConnection chatConnection;

    public TokenExpiredTask(ChatConnection chatConnection) {
        this.chatConnection = chatConnection;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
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
            Function1<Boolean, Unit> tokenCallback = this.chatConnection.getTokenCallback();
            // Passes true for an expired token, whereas TokenWillExpireTask passes false.
            if (tokenCallback != null) {
                tokenCallback.invoke(true);
            }
        }
    }
}
