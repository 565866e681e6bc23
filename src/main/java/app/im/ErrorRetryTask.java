package app.im;

import D4.q_2;

import Q4.a_2;

import R4.m_2;

public final class ErrorRetryTask extends m_2 implements a_2 {
    public final long attemptId;
    public final ChatConnection chatConnection;
    public final long retryId;
    public final String message;

    public ErrorRetryTask(long attemptId, ChatConnection chatConnection, long retryId, String message) {
        this.attemptId = attemptId;
        this.chatConnection = chatConnection;
        this.retryId = retryId;
        this.message = message;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return q_2.a;
    }

    public final void run() {
        // Dropped once the attempt or retry id has changed or the connection is no longer
        // connecting, so an old retry cannot raise an error for a newer attempt.
        if (this.attemptId != ChatConnection.getAttemptId(this.chatConnection) || this.retryId != ChatConnection.getRetryId(this.chatConnection) || !ChatConnection.isConnecting(this.chatConnection)) {
            return;
        }
        // Always reported with the fixed code -2.
        ChatConnection.handleError(this.chatConnection, this.attemptId, this.retryId, this.message, -2);
    }
}
