/*
 * Runs callbacks on a wrapped executor, but drops any callback whose generation was invalidated
 * between posting and running. post snapshots the counter, invalidate bumps it, and the queued
 * task compares the two when it finally runs.
 */
package app.im;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 把 generation 检查收口在执行器里：投递后如果已经 invalidate，回调直接丢弃。
 */
public final class GenerationalExecutor {
    public final Executor executor;
    public final AtomicLong generation;

    public GenerationalExecutor(Executor executor) {
        this.executor = executor;
        this.generation = new AtomicLong();
    }

    public final void invalidate() {
        this.generation.incrementAndGet();
    }

    public final <T> void post(T message, Function1<? super T, Unit> action) {
        if (message == null) {
            return;
        }
        // The generation is captured at post time. For example, a task posted at 3 is skipped if
        // invalidate moves the counter to 4 before the task runs.
        long l = this.generation.get();
        executor.execute(() -> deliverIfCurrent(l, this, action, message));
    }

    private static <T> void deliverIfCurrent(long generation, GenerationalExecutor owner, Function1<? super T, Unit> action, T message) {
        if (generation == owner.generation.get()) {
            action.invoke(message);
        }
    }
}
