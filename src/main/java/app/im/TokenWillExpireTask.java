/*
 * Invokes the token callback with false when the token will expire. Unlike TokenExpiredTask it
 * changes no connection state, and without a callback it does nothing.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class TokenWillExpireTask extends Lambda implements Function0 {
    public final ImManager chatConnection;

    public TokenWillExpireTask(ImManager chatConnection) {
        super(0);
        this.chatConnection = chatConnection;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        Function1<Boolean, Unit> tokenCallback = this.chatConnection.getTokenCallback();
        if (tokenCallback != null) {
            tokenCallback.invoke(false);
        }
    }
}
