/*
 * Queued task that hands a stored ImManager.RoomRequest and code to ImManager.handleRoomRequest.
 * It carries no id or sequence of its own, so it does no staleness check before making the call.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ReconnectTask extends Lambda implements Function0 {
    public final ImManager chatConnection;
    public final ImManager.RoomRequest request;
    public final int code;

    public ReconnectTask(ImManager chatConnection, ImManager.RoomRequest request, int code) {
        super(0);
        this.chatConnection = chatConnection;
        this.request = request;
        this.code = code;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        ImManager.handleRoomRequest(this.chatConnection, this.request, this.code);
    }
}
