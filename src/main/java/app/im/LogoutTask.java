/*
 * Queued task that passes the code from CallbackListener.onLogout to ImManager.logout with the
 * third argument false. Apart from the GuardedAction wrapper it runs in, no checks are made.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class LogoutTask extends Lambda implements Function0 {
    public final ImManager chatConnection;
    public final int code;

    public LogoutTask(ImManager chatConnection, int code) {
        super(0);
        this.chatConnection = chatConnection;
        this.code = code;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        ImManager.logout(this.chatConnection, this.code, false);
    }
}
