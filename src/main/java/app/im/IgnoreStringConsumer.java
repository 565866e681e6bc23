/*
 * Shared no-op Function1 over strings, used through INSTANCE. The null check makes a null argument
 * throw rather than be ignored. The generic invoke casts to String first, so an argument of
 * another type throws ClassCastException.
 */
package app.im;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Takes a string and does nothing beyond the Intrinsics.checkNotNullParameter call on it.
 */
public final class IgnoreStringConsumer extends Lambda implements Function1 {
    public static final IgnoreStringConsumer INSTANCE = new IgnoreStringConsumer();

    public IgnoreStringConsumer() {
        super(1);
    }

    public final void invoke(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    @Override
    public Object invoke(Object o) {
        invoke((String) o);
        return Unit.INSTANCE;
    }
}
