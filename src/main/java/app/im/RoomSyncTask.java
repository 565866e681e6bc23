package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class RoomSyncTask extends Lambda implements Function0 {
    public final long sequence;
    public final ChatConnection chatConnection;
    public final String roomId;

    public RoomSyncTask(long sequence, ChatConnection chatConnection, String roomId) {
        this.sequence = sequence;
        this.chatConnection = chatConnection;
        this.roomId = roomId;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        // Only a sequence above the last recorded one runs, so out-of-order or repeated syncs are
        // dropped. Shares lastSyncSeq with RoomSyncRetryTask.
        if (this.sequence <= ChatConnection.getLastSyncSeq(this.chatConnection)) {
            return;
        }
        ChatConnection.setLastSyncSeq(this.chatConnection, this.sequence);
        ChatConnection.syncRoom(this.chatConnection, this.roomId);
    }
}
