package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

/**
 * Defers a handleConnectResult call with the values captured at creation.
 */
public final class RetryConnectTask extends Lambda implements Function0 {
    public final ChatConnection chatConnection;
    public final long connectId;
    public final long attemptId;
    public final int resultCode;

    public RetryConnectTask(ChatConnection chatConnection, long connectId, long attemptId, int resultCode) {
        this.chatConnection = chatConnection;
        this.connectId = connectId;
        this.attemptId = attemptId;
        this.resultCode = resultCode;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    /**
     * Makes no staleness check of its own, and the ids are passed through unchanged.
     */
    public final void run() {
        ChatConnection.handleConnectResult(this.chatConnection, this.connectId, this.attemptId, this.resultCode);
    }
}
