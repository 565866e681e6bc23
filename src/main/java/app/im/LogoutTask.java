package app.im;

import D4.q_2;

import Q4.a_2;

import R4.m_2;

public final class LogoutTask extends m_2 implements a_2 {
    public final ChatConnection chatConnection;
    public final int code;

    public LogoutTask(ChatConnection chatConnection, int code) {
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
        // Runs on the queue under GuardedAction, so a logout reported by an older listener cannot
        // end the current session.
        ChatConnection.logout$default(this.chatConnection, this.code, false, 2, (Object) null);
    }
}
