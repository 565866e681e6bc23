package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

/**
 * Defers a handleError call to when the task runs, with the ids, message and code captured at
 * creation.
 */
public final class ErrorTask extends Lambda implements Function0 {
    public final ChatConnection chatConnection;
    public final long connectId;
    public final long attemptId;
    public final String message;
    public final int code;

    public ErrorTask(ChatConnection chatConnection, long connectId, long attemptId, String message, int code) {
        this.chatConnection = chatConnection;
        this.connectId = connectId;
        this.attemptId = attemptId;
        this.message = message;
        this.code = code;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    /**
     * Applies no staleness check of its own.
     */
    public final void run() {
        ChatConnection.handleError(this.chatConnection, this.connectId, this.attemptId, this.message, this.code);
    }
}
