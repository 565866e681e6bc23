/*
 * Guards a section with a closed flag and a count of callers currently inside it, both kept under
 * one lock. runIfOpen enters only while the gate is open and counts itself in and out. close only
 * shuts the gate. runWhenIdle shuts the gate, then blocks until the count reaches zero before
 * running its block. onClose runs inside the lock on the first close.
 */
package app.im;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 用引用计数 + 关闭标记：关闭后不再放行新调用，并等已进入的调用全部退场后再执行收尾逻辑。
 */
public final class RefCountedGate {
    public final Function0<Unit> onClose;
    public final Function0<Unit> onEnter;
    public final Object lock;
    public boolean closed;
    public int activeCount;

    public RefCountedGate(Function0<Unit> onEnter, Function0<Unit> onClose) {
        this.onEnter = onEnter;
        this.onClose = onClose;
        this.lock = new Object();
    }

    /**
     * Callers already hold lock. The closed check makes repeated closes no-ops, so onClose runs at
     * most once.
     */
    public final void closeInternal() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        Function0<Unit> action = this.onClose;
        if (action != null) {
            action.invoke();
        }
    }

    /**
     * 在锁内检查关闭状态并 +1，检查和计数之间不留空隙。
     */
    public final <T> T runIfOpen(Function0<? extends T> block) {
        synchronized (this.lock) {
            if (this.closed) {
                return null;
            }
            this.activeCount += 1;
        }
        try {
            Function0<Unit> action = this.onEnter;
            if (action != null) {
                action.invoke();
            }
            // onEnter ran without the lock, so the gate may have closed in the meantime. Even when
            // this returns null, the count is still released in finally.
            synchronized (this.lock) {
                if (this.closed) {
                    return null;
                }
            }
            return block.invoke();
        } finally {
            synchronized (this.lock) {
                this.activeCount -= 1;
                if (this.activeCount == 0) {
                    this.lock.notifyAll();
                }
            }
        }
    }

    /**
     * 先关闭门禁，再等 activeCount 归零。
     */
    public final <T> T runWhenIdle(Function0<? extends T> block) {
        try {
            synchronized (this.lock) {
                closeInternal();
                while (this.activeCount != 0) {
                    // wait releases the lock so that exiting runIfOpen callers can decrement and
                    // notifyAll. The loop re-checks the count after every wakeup.
                    this.lock.wait();
                }
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
        // block 在释放锁之后再执行，避免把整段业务压在门禁锁里。
        return block.invoke();
    }

    public final void close() {
        synchronized (this.lock) {
            closeInternal();
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
