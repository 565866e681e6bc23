/*
 * Syncs rooms for the captured session through ImManager.syncRooms, deduplicated by a sequence
 * high-water mark. That mark, lastRoomSeq, is separate from the lastSyncSeq used by RoomSyncTask
 * and RoomSyncRetryTask.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class TokenRefreshTask extends Lambda implements Function0 {
    public final long sequence;
    public final ImManager chatConnection;
    public final ImManager.SessionInfo session;

    public TokenRefreshTask(long sequence, ImManager chatConnection, ImManager.SessionInfo session) {
        super(0);
        this.sequence = sequence;
        this.chatConnection = chatConnection;
        this.session = session;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        if (this.sequence <= ImManager.getLastRoomSeq(this.chatConnection)) {
            return;
        }
        // Recorded before syncing, so with lastRoomSeq at 3, a task carrying 3 is dropped and one
        // carrying 4 runs once.
        ImManager.setLastRoomSeq(this.chatConnection, this.sequence);
        ImManager.syncRooms(this.chatConnection, this.session);
    }
}
