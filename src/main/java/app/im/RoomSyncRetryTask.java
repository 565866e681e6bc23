package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class RoomSyncRetryTask extends Lambda implements Function0 {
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
        return Unit.INSTANCE;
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
