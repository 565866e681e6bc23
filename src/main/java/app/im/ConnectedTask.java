package app.im;

import D4.q_2;

import Q4.a_2;

import R4.m_2;

public final class ConnectedTask extends m_2 implements a_2 {
    public final ChatConnection chatConnection;

    public ConnectedTask(ChatConnection chatConnection) {
        this.chatConnection = chatConnection;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return q_2.a;
    }

    /**
     * Checks nothing itself. When created by CallbackListener, staleness is filtered by
     * GuardedAction.
     */
    public final void run() {
        ChatConnection.handleConnected(this.chatConnection);
    }
}
