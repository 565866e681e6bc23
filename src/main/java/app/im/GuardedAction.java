package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class GuardedAction extends Lambda implements Function0 {
    public final long sequence;
    public final ChatConnection chatConnection;
    public final Function0<Unit> action;

    public GuardedAction(long sequence, ChatConnection chatConnection, Function0<Unit> action) {
        this.sequence = sequence;
        this.chatConnection = chatConnection;
        this.action = action;
        super(0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        // Requires exact equality. Any sequence increment, such as the one during initialization
        // in LoginResultTask, turns actions from earlier listeners into no-ops.
        if (this.sequence == ChatConnection.getSequenceNo(this.chatConnection)) {
            this.action.invoke();
        }
    }
}
