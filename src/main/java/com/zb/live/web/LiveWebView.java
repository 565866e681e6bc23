/*
 * A transparent WebView with JavaScript enabled that can let touches fall through to views beneath
 * it. dispatchTouchEvent returns false for any event shouldPassThrough selects. In plain mode that
 * means everything at or below a top inset. In room chrome mode the choice is made per gesture on
 * the down event from the regions in isPassThroughPoint and kept in passThroughActive until the up
 * or cancel. bindBridge exposes a LiveBridge to page scripts as NativeBridge.
 */
package com.zb.live.web;

import kotlin.ranges.RangesKt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class LiveWebView extends WebView {

  public boolean passThroughTouches;

  public int passThroughTopInsetPx;

  public boolean passThroughActive;

  public boolean roomChromePassThrough;

  public int passThroughTopMarginPx;

  public int passThroughBottomInsetPx;

  public int passThroughBottomZonePx;

  public int passThroughRightInsetPx;

  /**
   * Volatile so a write from another thread is seen by touch handling; when true, in room chrome
   * mode every down keeps its gesture inside the web view.
   */
  public volatile boolean panelBlocksPassThrough;

  public LiveWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.configureSettings();
    this.setBackgroundColor(Color.TRANSPARENT);
    this.setWebViewClient(new WebViewClient());
    this.setWebChromeClient(new WebChromeClient());
  }

  @SuppressLint({"SetJavaScriptEnabled"})
  public final void configureSettings() {
    WebSettings settings = this.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMinimumFontSize(1);
    settings.setMinimumLogicalFontSize(1);
    settings.setTextZoom(100);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    this.setVerticalScrollBarEnabled(false);
    this.setHorizontalScrollBarEnabled(false);
  }

  public final void pauseWebView() {
    this.onPause();
  }

  public final void resumeWebView() {
    this.onResume();
  }

  public final void destroyWebView() {
    // Stops and blanks the page, detaches child views, then destroys the WebView; the view is not
    // meant for further use after this.
    this.stopLoading();
    this.loadUrl("about:blank");
    this.removeAllViews();
    this.destroy();
  }

  public final void bindBridge(LiveBridge bridge) {
    // Removing first makes a repeated bind replace the previous bridge object under the same name.
    this.removeJavascriptInterface("NativeBridge");
    this.addJavascriptInterface(bridge, "NativeBridge");
  }

  public final void setPassThroughTouches(boolean pass) {
    this.passThroughTouches = pass;
  }

  public final boolean getPassThroughTouches() {
    return this.passThroughTouches;
  }

  public final void setPassThroughTopInsetPx(int px) {
    this.passThroughTopInsetPx = px;
  }

  public final int getPassThroughTopInsetPx() {
    return this.passThroughTopInsetPx;
  }

  public final void setRoomChromePassThrough(boolean enabled) {
    this.roomChromePassThrough = enabled;
  }

  public final boolean getRoomChromePassThrough() {
    return this.roomChromePassThrough;
  }

  public final boolean getPanelBlocksPassThrough() {
    return this.panelBlocksPassThrough;
  }

  public final void setPanelBlocksPassThrough(boolean blocked) {
    this.panelBlocksPassThrough = blocked;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    return this.shouldPassThrough(ev) ? false : super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // dispatchTouchEvent has already decided whether this gesture passes through.
    return super.onTouchEvent(event);
  }

  public final boolean shouldPassThrough(MotionEvent event) {
    // Plain mode passes every event at or below the top inset whatever its action, so only touches
    // in the top band reach the web view.
    if (this.passThroughTouches && event.getY() >= this.passThroughTopInsetPx) {
      return true;
    } else if (!this.roomChromePassThrough) {
      return false;
    } else {
      // The decision made on the down event holds for the rest of the gesture.
      switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          // A point that isPassThroughPoint accepts keeps the gesture in the web view, and any
          // other point lets it fall through.
          this.passThroughActive = this.isPassThroughPoint(event.getX(), event.getY());
          return !this.passThroughActive;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // The flag is cleared at gesture end so the next down decides afresh.
          boolean passThrough = !this.passThroughActive;
          this.passThroughActive = false;
          return passThrough;
        default:
          return this.passThroughActive ^ true;
      }
    }
  }

  public final boolean isPassThroughPoint(float x, float y) {
    if (this.panelBlocksPassThrough) {
      return true;
    } else {
      // Height and width are floored at 1 so a view not yet laid out still gives finite limits.
      float h = RangesKt.coerceAtLeast(this.getHeight(), 1.0F);
      float w = RangesKt.coerceAtLeast(this.getWidth(), 1.0F);
      if (y <= this.passThroughTopMarginPx) {
        return true;
      } else {
        float bottomLimit = h - this.passThroughBottomInsetPx;
        if (y >= bottomLimit) {
          return true;
        } else {
          // The bottom zone covers the left 78% of the width: with height 1000, bottom inset 100,
          // zone 200 and width 500, bottomLimit is 900, and points with 700 <= y < 900 and x <=
          // 390 qualify; a positive right inset adds a strip along the right edge.
          return y >= bottomLimit - this.passThroughBottomZonePx && y < bottomLimit && x <= w * 0.78F
              ? true
              : this.passThroughRightInsetPx > 0 && x >= w - this.passThroughRightInsetPx;
        }
      }
    }
  }
}
