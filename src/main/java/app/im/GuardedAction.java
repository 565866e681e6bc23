package app.im;

import D4.q_2;

import Q4.a_2;

import R4.m_2;

public final class GuardedAction extends m_2 implements a_2 {
    public final long sequence;
    public final ChatConnection chatConnection;
    public final a_2<q_2> action;

    public GuardedAction(long sequence, ChatConnection chatConnection, a_2<q_2> action) {
        this.sequence = sequence;
        this.chatConnection = chatConnection;
        this.action = action;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return q_2.a;
    }

    public final void run() {
        // Requires exact equality. Any sequence increment, such as the one during initialization
        // in LoginResultTask, turns actions from earlier listeners into no-ops.
        if (this.sequence == ChatConnection.getSequenceNo(this.chatConnection)) {
            this.action.invoke();
        }
    }
}
