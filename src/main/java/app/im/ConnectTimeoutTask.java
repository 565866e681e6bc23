/*
 * Runs when a connect attempt times out and decides whether to schedule a reconnect. It discards
 * itself if a newer connect has started, then clears the connecting flag. It reschedules only when
 * the connection isn't closing, the attempt id still matches, session info exists, the state is
 * DISCONNECTED and no logout is under way.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ConnectTimeoutTask extends Lambda implements Function0 {
    public final long connectId;
    public final ImManager chatConnection;
    public final long attemptId;

    public ConnectTimeoutTask(long connectId, ImManager chatConnection, long attemptId) {
        super(0);
        this.connectId = connectId;
        this.chatConnection = chatConnection;
        this.attemptId = attemptId;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        if (this.connectId != ImManager.getConnectId(this.chatConnection)) {
            return;
        }
        // Cleared before the remaining checks, so a timeout that schedules nothing still leaves
        // the connection marked as not connecting.
        ImManager.setConnecting(this.chatConnection, false);
        if (!ImManager.isClosing(this.chatConnection)) {
            if (this.attemptId == ImManager.getAttemptId(this.chatConnection) && ImManager.getSessionInfo(this.chatConnection) != null) {
                // Any state other than DISCONNECTED means the attempt moved on, so no reconnect is
                // scheduled.
                if (ImManager.getState(this.chatConnection) != ImManager.ConnectionState.DISCONNECTED) {
                    return;
                }
                if (!ImManager.isLoggingOut(this.chatConnection)) {
                    ImManager.scheduleReconnect(this.chatConnection, this.attemptId);
                }
            }
        }
    }
}
