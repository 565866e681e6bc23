/*
 * Handles a room error on the queue and ignores errors for any room other than the active one.
 * After clearing the room ids it branches on the code. Any code other than 2 fails the login with
 * -4. Code 2 with no sync pending puts the account into WAITING_FOR_ACCOUNT, fetches the account
 * and notifies listeners.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RoomErrorTask extends Lambda implements Function0 {
    public final String roomId;
    public final ImManager chatConnection;
    public final int code;

    public RoomErrorTask(String roomId, ImManager chatConnection, int code) {
        super(0);
        this.roomId = roomId;
        this.chatConnection = chatConnection;
        this.code = code;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        // The active room is cleared, and the pending room too when Intrinsics.areEqual holds for it, before the
        // code is examined.
        if (Intrinsics.areEqual(this.roomId, ImManager.getActiveRoomId(this.chatConnection))) {
            ImManager.setActiveRoomId(this.chatConnection, null);
            if (Intrinsics.areEqual(ImManager.getPendingRoomId(this.chatConnection), this.roomId)) {
                ImManager.setPendingRoomId(this.chatConnection, null);
            }
            // Code 2 while a sync is pending does nothing more; the room ids stay cleared.
            if (this.code != 2) {
                ImManager.failLogin(this.chatConnection, -4);
            } else if (!ImManager.isSyncPending(this.chatConnection)) {
                ImManager.setAccountState(this.chatConnection, ImManager.AccountState.WAITING_FOR_ACCOUNT);
                ImManager.fetchAccount(this.chatConnection);
                ImManager.notifyListeners(this.chatConnection);
                // The session check is requested only if already authenticated and CONNECTED;
                // otherwise the account fetch goes ahead without it.
                if (ImManager.isAuthenticated(this.chatConnection) && ImManager.getState(this.chatConnection) == ImManager.ConnectionState.CONNECTED) {
                    ImManager.requestSessionCheck(this.chatConnection);
                }
            }
        }
    }
}
