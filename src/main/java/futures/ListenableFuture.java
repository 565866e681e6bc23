package futures;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A Future that runs registered listeners on a chosen executor after completing.
 */
public interface ListenableFuture<V> extends Future<V> {
    /**
     * Registers a listener to run on the provided executor.
     *
     * @param listener the listener to run
     * @param executor the executor to run the listener in
     */
    void addListener(Runnable listener, Executor executor);
}
