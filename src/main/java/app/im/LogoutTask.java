package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class LogoutTask extends Lambda implements Function0 {
    public final ChatConnection chatConnection;
    public final int code;

    public LogoutTask(ChatConnection chatConnection, int code) {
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
        // Runs on the queue under GuardedAction, so a logout reported by an older listener cannot
        // end the current session.
        ChatConnection.logout$default(this.chatConnection, this.code, false, 2, (Object) null);
    }
}
