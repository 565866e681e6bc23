/*
 * Checks that Futures.addCallback and Futures.FutureCallbackRunner send a completed future's value
 * to onSuccess and a failed future's own exception to onFailure, for both a local future and a
 * Guava SettableFuture.
 */
package futures;

import static org.junit.Assert.assertEquals;

import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.junit.Test;

public class FuturesTest {
    /**
     * A CompletableFuture that is also listenable: each listener is handed to its executor once
     * the future completes, with a value or with a failure.
     */
    static final class Done<V> extends CompletableFuture<V> implements ListenableFuture<V> {
        @Override
        public void addListener(Runnable listener, Executor executor) {
            whenComplete((v, t) -> executor.execute(listener));
        }
    }

    @Test
    public void callbackGetsTheValueOrTheUnwrappedFailure() {
        List<Object> seen = new ArrayList<>();
        FutureCallback<String> callback = new FutureCallback<String>() {
            @Override
            public void onSuccess(String result) {
                seen.add(result);
            }

            @Override
            public void onFailure(Throwable t) {
                seen.add(t);
            }
        };
        Done<String> ok = new Done<>();
        // Runnable::run runs the listener on the completing thread, so seen is filled as soon as
        // complete returns and the final assertion needs no waiting.
        Futures.addCallback(ok, callback, Runnable::run);
        ok.complete("v");
        IOException io = new IOException("io");
        Done<String> failed = new Done<>();
        Futures.addCallback(failed, callback, Runnable::run);
        failed.completeExceptionally(io);
        IllegalStateException fast = new IllegalStateException("fast");
        SettableFuture<String> guava = SettableFuture.create();
        guava.setException(fast);
        // The runner is run by hand on an already failed Guava future, and the callback must get
        // fast itself, not an ExecutionException wrapping it.
        new Futures.FutureCallbackRunner<>(guava, callback).run();
        // The order in seen follows the order in which the three futures finished.
        assertEquals(List.of("v", io, fast), seen);
    }
}
