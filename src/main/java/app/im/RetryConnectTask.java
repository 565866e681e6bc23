/*
 * Queued task that delivers a stored connect result to ImManager.handleConnectResult with the ids
 * captured when it was made. It checks nothing itself. LoggingInTimeoutTask calls the same method
 * with -2, but only after confirming the ids and the LOGGING_IN state.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class RetryConnectTask extends Lambda implements Function0 {
    public final ImManager chatConnection;
    public final long connectId;
    public final long attemptId;
    public final int resultCode;

    public RetryConnectTask(ImManager chatConnection, long connectId, long attemptId, int resultCode) {
        super(0);
        this.chatConnection = chatConnection;
        this.connectId = connectId;
        this.attemptId = attemptId;
        this.resultCode = resultCode;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        ImManager.handleConnectResult(this.chatConnection, this.connectId, this.attemptId, this.resultCode);
    }
}
