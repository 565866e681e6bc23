/*
 * Queued task that passes the disconnect code captured in CallbackListener.onDisconnected to
 * ImManager.handleDisconnect. The sequence check is in the wrapping GuardedAction, not here, so
 * this task does no checking of its own.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class DisconnectedTask extends Lambda implements Function0 {
    public final ImManager chatConnection;
    public final int code;

    public DisconnectedTask(ImManager chatConnection, int code) {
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
        ImManager.handleDisconnect(this.chatConnection, this.code);
    }
}
