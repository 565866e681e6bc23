package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ConnectedTask extends Lambda implements Function0 {
    public final ChatConnection chatConnection;

    public ConnectedTask(ChatConnection chatConnection) {
        this.chatConnection = chatConnection;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    /**
     * Checks nothing itself. When created by CallbackListener, staleness is filtered by
     * GuardedAction.
     */
    public final void run() {
        ChatConnection.handleConnected(this.chatConnection);
    }
}
