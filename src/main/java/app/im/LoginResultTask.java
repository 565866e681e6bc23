/*
 * Applies the outcome of an initialization request on the connection's queue. A result from an
 * older attempt or request is ignored. A nonzero result is reported as a CONFIG error, recorded as
 * a failure and logged. On success, the first time only, it bumps the sequence number and sends it
 * to the sequencer. If session info exists, it then verifies the token: a failing check drops to
 * DISCONNECTED and schedules a reconnect, and a passing one moves to CONNECTED, starts the
 * heartbeat and notifies listeners.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class LoginResultTask extends Lambda implements Function0 {
    public final long attemptId;
    public final ImManager chatConnection;
    public final long requestId;
    public final int resultCode;

    public LoginResultTask(long attemptId, ImManager chatConnection, long requestId, int resultCode) {
        super(0);
        this.attemptId = attemptId;
        this.chatConnection = chatConnection;
        this.requestId = requestId;
        this.resultCode = resultCode;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        if (this.attemptId == ImManager.getAttemptId(this.chatConnection) && this.requestId == ImManager.getRequestId(this.chatConnection)) {
            if (this.resultCode != 0) {
                ImManager.reportError(this.chatConnection, this.resultCode, ImManager.ErrorSource.CONFIG, false);
                ImManager.setFailure(this.chatConnection, this.resultCode, true);
                StringBuilder message = new StringBuilder();
                message.append("initialize failed code=");
                message.append(this.resultCode);
                ImManager.getLogger(this.chatConnection).invoke(message.toString());
                return;
            }
            if (!ImManager.isInitialized(this.chatConnection)) {
                ImManager.SequenceTracker sequencer = ImManager.getSequencer(this.chatConnection);
                // Incrementing here makes every GuardedAction carrying an older CallbackListener
                // sequence drop its work. For example, a listener holding 3 goes silent once the
                // number becomes 4.
                ImManager.setSequenceNo(this.chatConnection, ImManager.getSequenceNo(this.chatConnection) + 1L);
                sequencer.send(ImManager.formatSequence(this.chatConnection, ImManager.getSequenceNo(this.chatConnection)));
                // Set after sending, so later successful results skip the increment and send.
                ImManager.setInitialized(this.chatConnection, true);
            }
            ImManager.SessionInfo sessionInfo = ImManager.getSessionInfo(this.chatConnection);
            if (sessionInfo != null) {
                if (!ImManager.getSequencer(this.chatConnection).verifyToken(sessionInfo.getToken())) {
                    ImManager.setState(this.chatConnection, ImManager.ConnectionState.DISCONNECTED);
                    ImManager.scheduleReconnect(this.chatConnection, this.attemptId);
                    return;
                }
                ImManager.setState(this.chatConnection, ImManager.ConnectionState.CONNECTED);
                ImManager.startHeartbeat(this.chatConnection);
                ImManager.notifyListeners(this.chatConnection);
                // The session check is requested only once authenticated and with no sync pending.
                if (ImManager.isAuthenticated(this.chatConnection) && !ImManager.isSyncPending(this.chatConnection)) {
                    ImManager.requestSessionCheck(this.chatConnection);
                }
            }
        }
    }
}
