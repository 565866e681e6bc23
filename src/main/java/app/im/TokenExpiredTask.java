/*
 * Handles an expired token on the queue unless the state is TERMINAL. It marks the token expired,
 * stops refreshing, drops to DISCONNECTED, forgets the active room and clears the session. It then
 * notifies listeners and calls the token callback with true.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class TokenExpiredTask extends Lambda implements Function0 {
    public final ImManager chatConnection;

    public TokenExpiredTask(ImManager chatConnection) {
        super(0);
        this.chatConnection = chatConnection;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        if (ImManager.getState(this.chatConnection) != ImManager.ConnectionState.TERMINAL) {
            ImManager.setTokenExpired(this.chatConnection, true);
            ImManager.setRefreshing(this.chatConnection, false);
            ImManager.setState(this.chatConnection, ImManager.ConnectionState.DISCONNECTED);
            ImManager.setActiveRoomId(this.chatConnection, null);
            ImManager.clearSession(this.chatConnection);
            if (!ImManager.isSyncPending(this.chatConnection)) {
                // Error 108 from the TOKEN source is reported only when no sync is pending;
                // listeners and the callback run either way.
                ImManager.reportError(this.chatConnection, 108, ImManager.ErrorSource.TOKEN, true);
            }
            ImManager.notifyListeners(this.chatConnection);
            Function1<Boolean, Unit> tokenCallback = this.chatConnection.getTokenCallback();
            if (tokenCallback != null) {
                // TokenWillExpireTask passes false to the same callback; this path passes true.
                tokenCallback.invoke(true);
            }
        }
    }
}
