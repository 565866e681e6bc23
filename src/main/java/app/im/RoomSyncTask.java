/*
 * Syncs one room at most once per sequence value. It shares the lastSyncSeq mark with
 * RoomSyncRetryTask, so once either runs for a sequence, any task with the same or a lower
 * sequence is dropped.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class RoomSyncTask extends Lambda implements Function0 {
    public final long sequence;
    public final ImManager chatConnection;
    public final String roomId;

    public RoomSyncTask(long sequence, ImManager chatConnection, String roomId) {
        super(0);
        this.sequence = sequence;
        this.chatConnection = chatConnection;
        this.roomId = roomId;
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
        // The mark is raised before syncRoom is called, so it stays raised even if syncRoom
        // throws.
        ImManager.setLastSyncSeq(this.chatConnection, this.sequence);
        ImManager.syncRoom(this.chatConnection, this.roomId);
    }
}
