package app.im;

import D4.q_2;

import Q4.a_2;

import R4.m_2;

public final class ReconnectTask extends m_2 implements a_2 {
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
        return q_2.a;
    }

    /**
     * Defers handleRoomRequest with the request and code captured at creation. No staleness check
     * is made here.
     */
    public final void run() {
        ChatConnection.handleRoomRequest(this.chatConnection, this.request, this.code);
    }
}
