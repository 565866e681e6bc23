/*
 * Turns each ImManager.SessionListener callback into a task object and passes it to runGuarded, so
 * the work runs later on the connection's queue and not on the calling thread. Each listener keeps
 * the sequence value it was constructed with. GuardedAction compares that value with
 * ImManager.getSequenceNo when the task runs and drops the task if they differ. Beyond that pair
 * of fields the listener holds no state, so a listener whose sequence has been superseded has no
 * further effect.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class CallbackListener implements ImManager.SessionListener {
    public final ImManager chatConnection;
    /**
     * Checked against the connection's current sequence number each time a queued task runs.
     * LoginResultTask increments that number, after which a listener built with the old value does
     * nothing.
     */
    public final long sequence;

    public CallbackListener(ImManager chatConnection, long sequence) {
        this.chatConnection = chatConnection;
        this.sequence = sequence;
    }

    @Override
    public void onConnected() {
        runGuarded(new ConnectedTask(this.chatConnection));
    }

    @Override
    public void onDisconnected(int errorCode) {
        runGuarded(new DisconnectedTask(this.chatConnection, errorCode));
    }

    @Override
    public void onLogout(int errorCode) {
        runGuarded(new LogoutTask(this.chatConnection, errorCode));
    }

    @Override
    public void onRoomError(int errorCode, String roomId) {
        // Intrinsics.checkNotNullParameter runs on the calling thread before the task is queued.
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        // roomId and the code are captured now; the comparison with the active room happens only
        // when the task runs on the queue.
        runGuarded(new RoomErrorTask(roomId, this.chatConnection, errorCode));
    }

    @Override
    public void onRoomClosed(String roomId) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        runGuarded(new RoomClosedTask(roomId, this.chatConnection));
    }

    @Override
    public void onTokenExpired() {
        runGuarded(new TokenExpiredTask(this.chatConnection));
    }

    @Override
    public void onTokenWillExpire() {
        runGuarded(new TokenWillExpireTask(this.chatConnection));
    }

    // Runs the block on the connection's queue only while this listener's sequence is still current.
    public final void runGuarded(Function0<Unit> block) {
        // GuardedAction does the check itself, so the sequence is read when the task runs, not
        // when the callback arrives.
        ImManager.runOnQueue(this.chatConnection, new GuardedAction(this.sequence, this.chatConnection, block));
    }
}
