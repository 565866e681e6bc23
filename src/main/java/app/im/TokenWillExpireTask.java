package app.im;

import D4.q_2;

import Q4.a_2;
import Q4.l_2;

import R4.m_2;

public final class TokenWillExpireTask extends m_2 implements a_2 {
    public final ChatConnection chatConnection;

    public TokenWillExpireTask(ChatConnection chatConnection) {
        this.chatConnection = chatConnection;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return q_2.a;
    }

    public final void run() {
        l_2<Boolean, q_2> tokenCallback = this.chatConnection.getTokenCallback();
        // Passes false to mark an upcoming expiry rather than the true of TokenExpiredTask.
        // Nothing happens without a callback.
        if (tokenCallback != null) {
            tokenCallback.invoke(false);
        }
    }
}
