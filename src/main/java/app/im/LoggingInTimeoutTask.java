package app.im;

import D4.q_2;

import Q4.a_2;

import R4.m_2;

public final class LoggingInTimeoutTask extends m_2 implements a_2 {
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
        return q_2.a;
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
