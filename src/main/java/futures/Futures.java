package futures;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import com.google.common.util.concurrent.internal.InternalFutures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class Futures {

    /**
     * Registers a callback that is run on the given executor once the {@code Future} completes.
     *
     * @param future The future attach the callback to.
     * @param callback The {@link FutureCallback} to execute when the {@code Future} completes.
     * @param executor The executor to use when dispatching the listener.
     */
    public static <V> void addCallback(
            ListenableFuture<V> future,
            FutureCallback<? super V> callback,
            Executor executor) {

        // Checked at registration so a null callback fails here rather than later on the executor.
        Preconditions.checkNotNull(callback);
        Runnable callbackListener = new FutureCallbackRunner<>(future, callback);
        future.addListener(callbackListener, executor);
    }

    /**
     * Returns the result of the input {@code Future}, which must have already completed.
     *
     * @throws ExecutionException if the computation threw an exception
     */
    public static <V> V getDone(Future<V> future) throws ExecutionException {
        // Requiring completion means the following get never waits for a result.
        Preconditions.checkArgument(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    public static final class FutureCallbackRunner<V> implements Runnable {
        public final Future<V> future;
        public final FutureCallback<? super V> callback;

        public FutureCallbackRunner(Future<V> future, FutureCallback<? super V> callback) {
            this.future = future;
            this.callback = callback;
        }

        /**
         * Delivers exactly one of onSuccess or onFailure per run.
         */
        @Override
        public void run() {
            // See if we can check the failure without blocking.
            if (future instanceof InternalFutureFailureAccess) {
                InternalFutureFailureAccess lwf = (InternalFutureFailureAccess) future;
                // A non-null failure is passed straight to onFailure without calling get.
                Throwable failure = InternalFutures.tryInternalFastPathGetFailure(lwf);
                if (failure != null) {
                    callback.onFailure(failure);
                    return;
                }
            }

            V value;
            try {
                value = getDone(future);
            } catch (ExecutionException e) {
                // Unwraps so the callback sees the computation's own exception, not the wrapper.
                callback.onFailure(e.getCause());
                return;
            } catch (Throwable t) {
                // Any other throwable, such as cancellation, is passed through as is.
                callback.onFailure(t);
                return;
            }

            // Called outside the try, so an exception thrown by onSuccess is not routed to
            // onFailure.
            callback.onSuccess(value);
        }

        @Override
        public String toString() {
            // Shows only the callback, not the future.
            return MoreObjects.toStringHelper(this).addValue(callback).toString();
        }
    }
}
