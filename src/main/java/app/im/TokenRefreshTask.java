package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class TokenRefreshTask extends Lambda implements Function0 {
    public final long sequence;
    public final ChatConnection chatConnection;
    public final ChatConnection.SessionInfo session;

    public TokenRefreshTask(long sequence, ChatConnection chatConnection, ChatConnection.SessionInfo session) {
        this.sequence = sequence;
        this.chatConnection = chatConnection;
        this.session = session;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        // Only a sequence above the last applied one triggers syncRooms. Equal or older ones, such
        // as late or duplicate tasks, are dropped.
        if (this.sequence <= ChatConnection.getLastRoomSeq(this.chatConnection)) {
            return;
        }
        ChatConnection.setLastRoomSeq(this.chatConnection, this.sequence);
        ChatConnection.syncRooms(this.chatConnection, this.session);
    }
}
