/*
 * Queued task that forwards a connected callback to ImManager.handleConnected. CallbackListener
 * wraps it in GuardedAction, so it only runs while the listener's sequence is current.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ConnectedTask extends Lambda implements Function0 {
    public final ImManager chatConnection;

    public ConnectedTask(ImManager chatConnection) {
        super(0);
        this.chatConnection = chatConnection;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        ImManager.handleConnected(this.chatConnection);
    }
}
