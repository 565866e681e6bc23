package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ReconnectTask extends Lambda implements Function0 {
    public final ChatConnection chatConnection;
    public final ChatConnection.RoomRequest request;
    public final int code;

    public ReconnectTask(ChatConnection chatConnection, ChatConnection.RoomRequest request, int code) {
        this.chatConnection = chatConnection;
        this.request = request;
        this.code = code;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    /**
     * Defers handleRoomRequest with the request and code captured at creation. No staleness check
     * is made here.
     */
    public final void run() {
        ChatConnection.handleRoomRequest(this.chatConnection, this.request, this.code);
    }
}
