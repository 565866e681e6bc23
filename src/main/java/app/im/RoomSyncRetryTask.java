/*
 * Deduplicated room-sync retry: run calls ImManager.retrySync only when its sequence exceeds
 * lastSyncSeq, recording it first. For example, with lastSyncSeq 5, a task carrying 5 is dropped
 * and one carrying 6 runs and raises the mark to 6.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class RoomSyncRetryTask extends Lambda implements Function0 {
    public final long sequence;
    public final ImManager chatConnection;

    public RoomSyncRetryTask(long sequence, ImManager chatConnection) {
        super(0);
        this.sequence = sequence;
        this.chatConnection = chatConnection;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        if (this.sequence <= ImManager.getLastSyncSeq(this.chatConnection)) {
            return;
        }
        ImManager.setLastSyncSeq(this.chatConnection, this.sequence);
        ImManager.retrySync(this.chatConnection);
    }
}
