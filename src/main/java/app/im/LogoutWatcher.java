/*
 * Performs a logout on a background executor, confirms the old account is really gone, and reports
 * a ReplacementLogoutOutcome to each caller through a separate callback executor. requestOutcome
 * either replays a cached success or queues resolveOutcome. Only successful outcomes are cached,
 * so a failed attempt leaves the next request free to retry. After the first success the worker
 * executor is shut down. Later requests are then answered from the cache or, if their submission
 * is rejected, from the fallback path.
 */
package app.im;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class LogoutWatcher {
    public static final Companion Companion = new Companion();

    public final Function0<Integer> logout;

    public final Function0<Boolean> isStillLoggedIn;

    public final ExecutorService executor;

    public final Executor callbackExecutor;

    /**
     * 缓存“本次成功替换登录的最终结果”，避免重复 logout。
     */
    public volatile ReplacementLogoutOutcome cachedOutcome;

    public LogoutWatcher(
            Function0<Integer> logout,
            Function0<Boolean> isStillLoggedIn,
            ExecutorService executor,
            Executor callbackExecutor
    ) {
        this.logout = logout;
        this.isStillLoggedIn = isStillLoggedIn;
        this.executor = executor;
        this.callbackExecutor = callbackExecutor;
    }

    public final void requestOutcome(Function1<? super ReplacementLogoutOutcome, Unit> callback) {
        ReplacementLogoutOutcome cached = this.cachedOutcome;
        if (cached != null) {
            // 已经算出最终结果时，直接复用缓存结果，避免重复 logout。
            this.callbackExecutor.execute(() -> callback.invoke(cached));
            return;
        }

        // 还没得到结果时，把真正的登出逻辑放进 executor 执行，避免阻塞调用线程。
        boolean rejected;
        try {
            this.executor.execute(() -> resolveOutcome(callback));
            rejected = false;
        } catch (Throwable e) {
            rejected = true;
        }

        if (rejected) {
            // executor 拒绝任务时，也要保证回调最终拿到一个结果。
            ReplacementLogoutOutcome current = this.cachedOutcome;
            // The cache is read again because rejection also happens after a success has shut the
            // executor down. In that case the cached success is returned instead of the failure
            // outcome (not successful, code -1, still logged in).
            ReplacementLogoutOutcome fallback = current == null ? new ReplacementLogoutOutcome(false, -1, true) : current;
            this.callbackExecutor.execute(() -> callback.invoke(fallback));
        }
    }

    private void resolveOutcome(Function1<? super ReplacementLogoutOutcome, Unit> callback) {
        ReplacementLogoutOutcome cached = this.cachedOutcome;
        if (cached != null) {
            // 有多个请求进入时，这里再检查一次缓存，避免重复 logout。
            this.callbackExecutor.execute(() -> callback.invoke(cached));
            return;
        }

        // 调用失败时按 -1 处理。
        Integer logoutCode;
        try {
            logoutCode = this.logout.invoke();
        } catch (Throwable e) {
            logoutCode = -1;
        }
        int code = logoutCode;

        // 查询失败时按“仍然登录”处理。
        Boolean stillLoggedIn;
        try {
            stillLoggedIn = this.isStillLoggedIn.invoke();
        } catch (Throwable e) {
            stillLoggedIn = Boolean.TRUE;
        }
        boolean isStillLoggedInAfterLogout = stillLoggedIn;

        // logout 返回 0 还不够，还要确认旧账号确实已经退出。
        ReplacementLogoutOutcome outcome = new ReplacementLogoutOutcome(code == 0 && !isStillLoggedInAfterLogout, code, isStillLoggedInAfterLogout);

        // Failures are not cached, so a later requestOutcome runs logout and the login check
        // again.
        if (outcome.getSuccess()) {
            // 成功分支缓存最终结果
            this.cachedOutcome = outcome;
        }

        this.callbackExecutor.execute(() -> callback.invoke(outcome));
        if (outcome.getSuccess()) {
            // 一旦已经拿到最终结果，就没必要再保留 executor 继续等待新任务。
            this.executor.shutdown();
        }
    }

    /**
     * Stops the worker immediately. Any later submission that the executor rejects is answered by
     * the fallback path in requestOutcome.
     */
    public final void shutdownNow() {
        this.executor.shutdownNow();
    }

    public static final class Companion {
        public Companion() {}
    }
}
