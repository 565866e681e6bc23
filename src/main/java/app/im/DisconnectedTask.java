package app.im;

import D4.q_2;

import Q4.a_2;

import R4.m_2;

public final class DisconnectedTask extends m_2 implements a_2 {
    public final ChatConnection chatConnection;
    public final int code;

    public DisconnectedTask(ChatConnection chatConnection, int code) {
        this.chatConnection = chatConnection;
        this.code = code;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return q_2.a;
    }

    public final void run() {
        // Passes the listener's code to handleDisconnect. Staleness is filtered by GuardedAction
        // when created via CallbackListener.
        ChatConnection.handleDisconnect(this.chatConnection, this.code);
    }
}
