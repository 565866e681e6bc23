/*
 * Delayed follow-up that asks for another session check only if nothing relevant changed since it
 * was scheduled. A task whose close id no longer matches is discarded outright. Otherwise it
 * clears the token-check-pending flag, then compares the captured attempt id, last ack id and room
 * with the live connection before calling ImManager.requestSessionCheck.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SessionCheckTask extends Lambda implements Function0 {
    public final long closeId;
    public final ImManager chatConnection;
    public final long attemptId;
    public final long lastAckId;
    public final String roomId;

    public SessionCheckTask(long closeId, ImManager chatConnection, long attemptId, long lastAckId, String roomId) {
        super(0);
        this.closeId = closeId;
        this.chatConnection = chatConnection;
        this.attemptId = attemptId;
        this.lastAckId = lastAckId;
        this.roomId = roomId;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        if (this.closeId == ImManager.getCloseId(this.chatConnection)) {
            // Cleared whenever the close id matches, even when the checks below fail, so the flag
            // does not stay set when no new request follows.
            ImManager.setTokenCheckPending(this.chatConnection, false);
            // Every captured value must still match: same attempt, same last ack id, and room per
            // Intrinsics.areEqual. The connection must also be authenticated, CONNECTED, not closing and without
            // a pending sync.
            if (!ImManager.isClosing(this.chatConnection) && ImManager.isAuthenticated(this.chatConnection) && this.attemptId == ImManager.getAttemptId(this.chatConnection) && this.lastAckId == ImManager.getLastAckId(this.chatConnection) && Intrinsics.areEqual(this.roomId, ImManager.getActiveRoomId(this.chatConnection)) && ImManager.getState(this.chatConnection) == ImManager.ConnectionState.CONNECTED && !ImManager.isSyncPending(this.chatConnection)) {
                ImManager.requestSessionCheck(this.chatConnection);
            }
        }
    }
}
