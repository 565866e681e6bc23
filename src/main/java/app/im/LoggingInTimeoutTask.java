package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class LoggingInTimeoutTask extends Lambda implements Function0 {
    public final long attemptId;
    public final ChatConnection chatConnection;
    public final long loginAttemptId;

    public LoggingInTimeoutTask(long attemptId, ChatConnection chatConnection, long loginAttemptId) {
        this.attemptId = attemptId;
        this.chatConnection = chatConnection;
        this.loginAttemptId = loginAttemptId;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        // Ignored once the attempt or login attempt has moved on or the state has left LOGGING_IN,
        // so a login that already finished is never failed by its timer.
        if (this.attemptId != ChatConnection.getAttemptId(this.chatConnection) || this.loginAttemptId != ChatConnection.getLoginAttemptId(this.chatConnection) || ChatConnection.getState(this.chatConnection) != ChatConnection.ConnectionState.LOGGING_IN) {
            return;
        }
        // The timeout is reported through the normal connect-result path with code -2.
        ChatConnection.handleConnectResult(this.chatConnection, this.attemptId, this.loginAttemptId, -2);
    }
}
