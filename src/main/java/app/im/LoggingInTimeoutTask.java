/*
 * Fires when a login takes too long and reports it through ImManager.handleConnectResult with
 * result -2.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class LoggingInTimeoutTask extends Lambda implements Function0 {
    public final long attemptId;
    public final ImManager chatConnection;
    public final long loginAttemptId;

    public LoggingInTimeoutTask(long attemptId, ImManager chatConnection, long loginAttemptId) {
        super(0);
        this.attemptId = attemptId;
        this.chatConnection = chatConnection;
        this.loginAttemptId = loginAttemptId;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        // Does nothing if a newer attempt or login attempt has started, or if the state has
        // already left LOGGING_IN because something else moved it on.
        if (this.attemptId != ImManager.getAttemptId(this.chatConnection) || this.loginAttemptId != ImManager.getLoginAttemptId(this.chatConnection) || ImManager.getState(this.chatConnection) != ImManager.ConnectionState.LOGGING_IN) {
            return;
        }
        ImManager.handleConnectResult(this.chatConnection, this.attemptId, this.loginAttemptId, -2);
    }
}
