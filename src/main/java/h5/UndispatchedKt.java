/*
 * Runs a suspending block at once in the calling thread instead of dispatching it.
 * `startUndispatchedOrReturn` runs the block with a `ScopeCoroutine` as its continuation, passes
 * any immediate result through `makeCompletingOnce`, then returns the value, returns
 * `COROUTINE_SUSPENDED`, or rethrows. `startCoroutineUndispatched` runs the block under the
 * completion's thread context and hands any immediate result or failure to
 * `completion.resumeWith`.
 */
package h5;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;

import kotlinx.coroutines.internal.ThreadContextKt;
import kotlinx.coroutines.internal.ScopeCoroutine;

public final class UndispatchedKt {

    /**
     * `result` is the block's receiver, and `coroutine` both runs the block and takes its
     * completion.
     */
    public static final <T, R> Object startUndispatchedOrReturn(ScopeCoroutine<? super T> coroutine, R result, Function2<? super R, ? super Continuation<? super T>, ? extends Object> block) {
        Object value;
        Object probe;
        try {
            // A thrown exception is wrapped in CompletedExceptionally instead of escaping. This way it
            // passes through makeCompletingOnce like any other result.
            if (!(block instanceof BaseContinuationImpl)) {
                // Blocks that are not `BaseContinuationImpl` go through
                // `wrapWithContinuationImpl`; the other blocks are invoked directly below.
                probe = IntrinsicsKt.wrapWithContinuationImpl(block, result, coroutine);
            } else {
                // `beforeCheckcastToFunctionOfArity` checks that `block` takes two arguments
                // before the raw cast.
                probe = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(result, coroutine);
            }
        } catch (Throwable t) {
            probe = new CompletedExceptionally(t, false);
        }
        // On suspension the block completes the coroutine later, so nothing is recorded now.
        if (probe == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            value = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        } else {
            Object resumeResult = coroutine.makeCompletingOnce$kotlinx_coroutines_core(probe);
            // COMPLETING_WAITING_CHILDREN is reported as suspension. A CompletedExceptionally result
            // rethrows its cause.
            if (resumeResult == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
                value = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            } else if (resumeResult instanceof CompletedExceptionally) {
                throw sneakyThrow(((CompletedExceptionally) resumeResult).cause);
            } else {
                // `unboxState` removes the job's internal wrapper and returns the plain value.
                value = JobSupportKt.unboxState(resumeResult);
            }
        }
        return value;
    }

    /**
     * Unlike `startUndispatchedOrReturn`, this delivers the block's outcome to `completion`
     * instead of returning it.
     */
    public static final <R, T> void startCoroutineUndispatched(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R result, Continuation<? super T> completion) {
        // The debug probe may return a different continuation; every later step uses the returned
        // one.
        Continuation<? super T> completionProbe = DebugProbesKt.probeCoroutineCreated(completion);

        Object value;
        try {
            CoroutineContext context = completionProbe.getContext();
            // Installs the context's thread-local elements while the block runs, and keeps the old
            // values for restoring.
            Object oldValue = ThreadContextKt.updateThreadContext(context, null);
            try {
                DebugProbesKt.probeCoroutineResumed(completionProbe);
                if (!(block instanceof BaseContinuationImpl)) {
                    value = IntrinsicsKt.wrapWithContinuationImpl(block, result, completionProbe);
                } else {
                    value = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(result, completionProbe);
                }
            } finally {
                // Restoring in `finally` resets the thread context even when the block throws,
                // before the failure is reported.
                ThreadContextKt.restoreThreadContext(context, oldValue);
            }
        } catch (Throwable throwable) {
            // A throw from the block becomes a failed result for the completion and is not
            // rethrown.
            completionProbe.resumeWith(ResultKt.createFailure(throwable));
            return;
        }

        // A suspended block resumes the completion later by itself.
        if (value != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            completionProbe.resumeWith(value);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so checked causes are rethrown without a `throws` clause.
        throw (T) thrown;
    }
}
