package app.im;

import D4.q_2;

import Q4.a_2;

import R4.m_2;

public final class RoomSyncRetryTask extends m_2 implements a_2 {
    public final long sequence;
    public final ChatConnection chatConnection;

    public RoomSyncRetryTask(long sequence, ChatConnection chatConnection) {
        this.sequence = sequence;
        this.chatConnection = chatConnection;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return q_2.a;
    }

    public final void run() {
        // Uses the same lastSyncSeq as RoomSyncTask, so a retry queued behind a newer room sync is
        // skipped.
        if (this.sequence <= ChatConnection.getLastSyncSeq(this.chatConnection)) {
            return;
        }
        ChatConnection.setLastSyncSeq(this.chatConnection, this.sequence);
        ChatConnection.retrySync(this.chatConnection);
    }
}
