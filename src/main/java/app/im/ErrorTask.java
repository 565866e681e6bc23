/*
 * Queued task that forwards a captured error (two ids, a message and a code) to
 * ImManager.handleError with no check of its own. ErrorRetryTask first confirms the ids and the
 * connecting flag and always sends -2. This task sends its stored code unchanged and leaves any id
 * comparison to handleError.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ErrorTask extends Lambda implements Function0 {
    public final ImManager chatConnection;
    public final long connectId;
    public final long attemptId;
    public final String message;
    public final int code;

    public ErrorTask(ImManager chatConnection, long connectId, long attemptId, String message, int code) {
        super(0);
        this.chatConnection = chatConnection;
        this.connectId = connectId;
        this.attemptId = attemptId;
        this.message = message;
        this.code = code;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        ImManager.handleError(this.chatConnection, this.connectId, this.attemptId, this.message, this.code);
    }
}
