/*
 * Waits for the first layout pass that gives a TextureView a nonzero width and height, then
 * unregisters itself and runs the callback.
 */
package app.rtc;

import android.view.TextureView;
import android.view.ViewTreeObserver;

public final class OnLayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Runnable onReady;
    public final TextureView view;

    public OnLayoutReadyListener(TextureView textureView, Runnable runnable) {
        this.view = textureView;
        this.onReady = runnable;
    }

    @Override
    public void onGlobalLayout() {
        if (this.view.getWidth() <= 0 || this.view.getHeight() <= 0) {
            return;
        }
        // Removal comes before run, so a layout pass started from inside onReady cannot call this
        // listener again; zero-sized passes keep it registered.
        this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.onReady.run();
    }
}
