package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RoomErrorTask extends Lambda implements Function0 {
    public final String roomId;
    public final ChatConnection chatConnection;
    public final int code;

    public RoomErrorTask(String roomId, ChatConnection chatConnection, int code) {
        this.roomId = roomId;
        this.chatConnection = chatConnection;
        this.code = code;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        // The active room is cleared, and the pending room too when Intrinsics.areEqual holds for it, before the
        // code is examined.
        if (Intrinsics.areEqual(this.roomId, ChatConnection.getActiveRoomId(this.chatConnection))) {
            ChatConnection.setActiveRoomId(this.chatConnection, (String) null);
            if (Intrinsics.areEqual(ChatConnection.getPendingRoomId(this.chatConnection), this.roomId)) {
                ChatConnection.setPendingRoomId(this.chatConnection, (String) null);
            }
            int i = this.code;
            // Code 2 refetches the account unless a sync is pending, and then nothing further
            // happens. Every other code fails login with -4.
            if (i != 2) {
                ChatConnection.failLogin(this.chatConnection, -4);
            } else if (!ChatConnection.isSyncPending(this.chatConnection)) {
                ChatConnection.setAccountState(this.chatConnection, ChatConnection.AccountState.WAITING_FOR_ACCOUNT);
                ChatConnection.fetchAccount(this.chatConnection);
                ChatConnection.notifyListeners(this.chatConnection);
                // A session check is requested only when authenticated and CONNECTED.
                if (ChatConnection.isAuthenticated(this.chatConnection) && ChatConnection.getState(this.chatConnection) == ChatConnection.ConnectionState.CONNECTED) {
                    ChatConnection.requestSessionCheck(this.chatConnection);
                }
            }
        }
    }
}
