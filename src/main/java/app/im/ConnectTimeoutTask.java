package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

/**
 * Skips the connect timeout when a newer connect has started since this task was queued, which
 * shows up as a connectId other than the current one.
 */
public final class ConnectTimeoutTask extends Lambda implements Function0 {
    public final long connectId;
    public final ChatConnection chatConnection;
    public final long attemptId;

    public ConnectTimeoutTask(long connectId, ChatConnection chatConnection, long attemptId) {
        this.connectId = connectId;
        this.chatConnection = chatConnection;
        this.attemptId = attemptId;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        if (this.connectId != ChatConnection.getConnectId(this.chatConnection)) {
            return;
        }
        // The connecting flag is cleared for any matching connectId, even when closing or when the
        // attempt is stale.
        ChatConnection.setConnecting(this.chatConnection, false);
        if (!ChatConnection.isClosing(this.chatConnection)) {
            // A reconnect is scheduled only for the current attempt with session info, still
            // DISCONNECTED and not logging out.
            if (this.attemptId == ChatConnection.getAttemptId(this.chatConnection) && ChatConnection.getSessionInfo(this.chatConnection) != null) {
                if (ChatConnection.getState(this.chatConnection) != ChatConnection.ConnectionState.DISCONNECTED) {
                    return;
                }
                if (!ChatConnection.isLoggingOut(this.chatConnection)) {
                    ChatConnection.scheduleReconnect(this.chatConnection, this.attemptId);
                }
            }
        }
    }
}
