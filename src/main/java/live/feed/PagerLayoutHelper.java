/*
 * Defers work on a LiveFeedPager until the pager has been laid out, offered both as a callback and
 * as a suspending call. awaitLaidOut wraps runWhenLaidOut in a cancellable continuation.
 * runWhenLaidOut posts runNowOrAwaitLayout to the pager, which requests a layout and then either
 * runs the action at once, when isReadyToShow sees a positive height and an available TextureView
 * at index 1, or registers a one-shot global layout listener. The helper holds no state and is
 * shared through INSTANCE.
 */
package live.feed;

import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CancellableContinuationImpl;

import android.view.TextureView;
import android.view.ViewTreeObserver;

import com.zb.live.sdk.feed.LiveFeedPager;

public final class PagerLayoutHelper {
    public final static PagerLayoutHelper INSTANCE = new PagerLayoutHelper();

    final public Object awaitLaidOut(
        final LiveFeedPager pager,
        final Continuation<? super Unit> $completion
    ) {
        // Resume mode 1 makes the continuation cancellable, and initCancellability ties it to the
        // caller's job before the action is scheduled.
        final CancellableContinuationImpl cancellable = new CancellableContinuationImpl<>(
            IntrinsicsKt.intercepted($completion), 1);
        cancellable.initCancellability();
        INSTANCE.runWhenLaidOut(pager, () -> {
            // Result is an inline class: the bare value is the success result.
            cancellable.resumeWith(Unit.INSTANCE);
            return Unit.INSTANCE;
        });
        // While the posted action has not yet resumed the continuation, getResult yields the
        // suspended marker. Returning that marker suspends the caller, who later receives Unit.
        Object result = cancellable.getResult();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended($completion);
        }
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    final public boolean isReadyToShow(LiveFeedPager pager) {
        Intrinsics.checkNotNullParameter(pager, "pager");
        if (pager.getHeight() <= 0) {
            return false;
        }
        // The page at index 1 must have a TextureView whose surface is available; a missing view
        // counts as not ready.
        TextureView view = pager.getTextureViewAt(1);
        if (view == null) {
            return false;
        }
        return view.isAvailable();
    }

    final public void runWhenLaidOut(final LiveFeedPager pager, final Function0<Unit> action) {
        Intrinsics.checkNotNullParameter(pager, "pager");
        Intrinsics.checkNotNullParameter(action, "action");
        // Posting defers the check to a later message, so the action never runs inside this call.
        pager.post(() -> runNowOrAwaitLayout(pager, action));
    }

    final public static void runNowOrAwaitLayout(
        final LiveFeedPager pager,
        final Function0 action) {
        Intrinsics.checkNotNullParameter(pager, "$pager");
        Intrinsics.checkNotNullParameter(action, "$action");
        pager.requestLayout();
        if (INSTANCE.isReadyToShow(pager)) {
            action.invoke();
            return;
        }
        pager.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener checks only the height, not the texture. Passes with zero
                    // height leave it registered for the next layout.
                    if (pager.getHeight() <= 0) {
                        return;
                    }
                    // The listener removes itself before invoking, so the action runs once per
                    // registration.
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    action.invoke();
                }
            });
    }

}
