/*
 * Wraps a queued action with a sequence check: run invokes the action only when the sequence
 * captured at construction equals ImManager.getSequenceNo. When they differ, the action is
 * silently dropped and invoke still returns Unit.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class GuardedAction extends Lambda implements Function0 {
    public final long sequence;
    public final ImManager chatConnection;
    public final Function0<Unit> action;

    public GuardedAction(long sequence, ImManager chatConnection, Function0<Unit> action) {
        super(0);
        this.sequence = sequence;
        this.chatConnection = chatConnection;
        this.action = action;
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        if (this.sequence == ImManager.getSequenceNo(this.chatConnection)) {
            this.action.invoke();
        }
    }
}
