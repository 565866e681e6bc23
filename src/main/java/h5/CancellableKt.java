/*
 * Starts coroutines through their dispatcher in cancellable mode. Both `startCoroutineCancellable`
 * overloads intercept a continuation and resume it with `Unit`. Anything thrown while starting
 * goes to `dispatcherFailure`, which first fails the given continuation and then rethrows.
 */
package h5;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class CancellableKt {

    /**
     * This overload takes a continuation that already exists, and `receiver` is the continuation
     * told about a failure.
     */
    public static final void startCoroutineCancellable(Continuation<? super Unit> continuation, Continuation<?> receiver) {
        try {
            // `intercepted` wraps the continuation with its context's dispatcher, so
            // `resumeCancellableWith` can dispatch it and check for cancellation.
            Continuation it = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(it, Unit.INSTANCE);
        } catch (Throwable e) {
            dispatcherFailure(receiver, e);
        }
    }

    /**
     * Builds the coroutine from `block` with `receiver` and `completion`, then starts it the same
     * way; `completion` gets any start failure.
     */
    public static final <R, T> void startCoroutineCancellable(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion) {
        try {
            Continuation it = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(it, Unit.INSTANCE);
        } catch (Throwable e) {
            dispatcherFailure(completion, e);
        }
    }

    // Resumes the continuation with the failure, then rethrows it.
    public static final void dispatcherFailure(Continuation<?> continuation, Throwable throwable) {
        continuation.resumeWith(ResultKt.createFailure(throwable));
        // `sneakyThrow` never returns, and the `throw` here only satisfies the compiler.
        throw sneakyThrow(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to `T` is erased at runtime, so a checked exception leaves without being
        // declared.
        throw (T) thrown;
    }
}
