/*
 * Delayed retry of an error report: when invoked, it re-raises the stored message through
 * ImManager.handleError with code -2.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ErrorRetryTask extends Lambda implements Function0 {
    public final long attemptId;
    public final ImManager chatConnection;
    public final long retryId;
    public final String message;

    public ErrorRetryTask(long attemptId, ImManager chatConnection, long retryId, String message) {
        super(0);
        this.attemptId = attemptId;
        this.chatConnection = chatConnection;
        this.retryId = retryId;
        this.message = message;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        // A mismatch here means a newer attempt or retry replaced this one, or connecting already
        // ended, so the stale task does nothing.
        if (this.attemptId != ImManager.getAttemptId(this.chatConnection) || this.retryId != ImManager.getRetryId(this.chatConnection) || !ImManager.isConnecting(this.chatConnection)) {
            return;
        }
        // The code is fixed at -2 here, whereas ErrorTask passes through whatever code it was
        // given.
        ImManager.handleError(this.chatConnection, this.attemptId, this.retryId, this.message, -2);
    }
}
