/*
 * Waits for a Future's result without giving up on interruption: each InterruptedException from
 * get is recorded and get is retried.
 */
package futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class Uninterruptibles {

    /**
     * Invokes {@code future.}{@link Future#get() get()} uninterruptibly.
     *
     * @throws ExecutionException if the computation threw an exception
     */
    public static <V> V getUninterruptibly(Future<V> future) throws ExecutionException {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            // Restores the interrupt flag on exit, whether get returned or threw, so callers still
            // see the interrupt.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
