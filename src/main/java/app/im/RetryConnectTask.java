package app.im;

import D4.q_2;

import Q4.a_2;

import R4.m_2;

/**
 * Defers a handleConnectResult call with the values captured at creation.
 */
public final class RetryConnectTask extends m_2 implements a_2 {
    public final ChatConnection chatConnection;
    public final long connectId;
    public final long attemptId;
    public final int resultCode;

    public RetryConnectTask(ChatConnection chatConnection, long connectId, long attemptId, int resultCode) {
        this.chatConnection = chatConnection;
        this.connectId = connectId;
        this.attemptId = attemptId;
        this.resultCode = resultCode;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return q_2.a;
    }

    /**
     * Makes no staleness check of its own, and the ids are passed through unchanged.
     */
    public final void run() {
        ChatConnection.handleConnectResult(this.chatConnection, this.connectId, this.attemptId, this.resultCode);
    }
}
