/*
 * Intercepts vertical drags over its children and hands them to a separate pager view.
 * onInterceptTouchEvent records the down point and claims the gesture once movement passes touch
 * slop and is mostly vertical, then notifies onVerticalPagerDrag. onTouchEvent replays the
 * recorded down to the pager and forwards the rest of the gesture. dragStarted and downDispatched
 * are shared by both methods and reset at each gesture end. The two volatile flags and pagerView
 * switch the behaviour off, and requestDisallowInterceptTouchEvent stops children from blocking
 * interception while it is on.
 */
package com.zb.live.web;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import live.feed.PlaybackPerfTracker;

public final class LiveGestureFrameLayout extends FrameLayout {

  public final int touchSlop;

  /**
   * Must be true, with pagerView set and panelBlocksPager false, for any interception; volatile so
   * writes from other threads are seen by the touch code.
   */
  public volatile boolean interceptVerticalForPager;

  public volatile boolean panelBlocksPager;

  public View pagerView;

  public float downX;

  public float downY;

  /**
   * Set once a drag is claimed; while true every move is intercepted, and ending the drag reports
   * false to onVerticalPagerDrag before the flag is cleared.
   */
  public boolean dragStarted;

  /**
   * True after the synthetic down has reached pagerView, so the pager gets one down per gesture
   * before any move.
   */
  public boolean downDispatched;

  public Function1<? super Boolean, Unit> onVerticalPagerDrag;

  public LiveGestureFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public final void setInterceptVerticalForPager(boolean allow) {
    this.interceptVerticalForPager = allow;
  }

  public final boolean getInterceptVerticalForPager() {
    return this.interceptVerticalForPager;
  }

  public final boolean getPanelBlocksPager() {
    return this.panelBlocksPager;
  }

  public final void setPanelBlocksPager(boolean blocked) {
    this.panelBlocksPager = blocked;
  }

  @SuppressWarnings("unchecked")
  public final Function1<Boolean, Unit> getOnVerticalPagerDrag() {
    return (Function1<Boolean, Unit>) this.onVerticalPagerDrag;
  }

  public final void setOnVerticalPagerDrag(Function1<? super Boolean, Unit> callback) {
    this.onVerticalPagerDrag = callback;
  }

  public final void setPagerView(View view) {
    this.pagerView = view;
  }

  public final View getPagerView() {
    return this.pagerView;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // When disabled, an in-flight drag is ended and the callback told false, so a listener is not
    // left with an open drag if the feature is switched off mid-gesture.
    if (!this.interceptVerticalForPager || this.panelBlocksPager || this.pagerView == null) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        String reason = !this.interceptVerticalForPager
            ? "intercept_off"
            : (this.panelBlocksPager ? "panel_blocks" : (this.pagerView == null ? "no_pager" : "unknown"));
        int x = (int)event.getX();
        int y = (int)event.getY();
        PlaybackPerfTracker.INSTANCE.recordTouchGesture("down_blocked", "x=" + x + " y=" + y + " reason=" + reason);
      }
      if (this.dragStarted) {
        this.dragStarted = false;
        Function1<? super Boolean, Unit> callback = this.onVerticalPagerDrag;
        if (callback != null) {
          callback.invoke(Boolean.FALSE);
        }
      }
      this.downDispatched = false;
      return false;
    }

    switch(event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // The down position is the reference for the slop test and for the replayed down;
        // returning false lets children keep receiving the gesture.
        this.downX = event.getX();
        this.downY = event.getY();
        this.dragStarted = false;
        this.downDispatched = false;
        int downXPx = (int)event.getX();
        int downYPx = (int)event.getY();
        PlaybackPerfTracker.INSTANCE.recordTouchGesture("down", "x=" + downXPx + " y=" + downYPx + " slop=" + this.touchSlop);
        return false;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (this.dragStarted) {
          int endX = (int)event.getX();
          int endY = (int)event.getY();
          boolean cancel = event.getActionMasked() == MotionEvent.ACTION_CANCEL;

          PlaybackPerfTracker.INSTANCE.recordTouchGesture("drag_end", "x=" + endX + " y=" + endY + " cancel=" + cancel);
          this.dragStarted = false;
          Function1<? super Boolean, Unit> callback = this.onVerticalPagerDrag;
          if (callback != null) {
            callback.invoke(Boolean.FALSE);
          }
        }

        this.downDispatched = false;
        return false;
      case MotionEvent.ACTION_MOVE:
        if (this.dragStarted) {
          return true;
        }

        float dy = Math.abs(event.getY() - this.downY);
        float dx = Math.abs(event.getX() - this.downX);
        // Vertical wins only if dy exceeds touch slop and 1.15 times dx: with slop 16 and dx 20,
        // dy 30 claims the drag (30 > 16 and 30 > 23) but dy 22 does not.
        if (dy > this.touchSlop && dy > dx * 1.15F) {
          this.dragStarted = true;
          Function1<? super Boolean, Unit> callback = this.onVerticalPagerDrag;
          if (callback != null) {
            callback.invoke(Boolean.TRUE);
          }

          int dxPx = (int)dx;
          int dyPx = (int)dy;
          PlaybackPerfTracker.INSTANCE.recordTouchGesture("intercept", "x=" + (int)event.getX() + " y=" + (int)event.getY() + " dx=" + dxPx + " dy=" + dyPx);
          // Returning true makes the framework cancel the gesture for children and route the rest
          // of it to onTouchEvent.
          return true;
        }

        return false;
      default:
        return false;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    View pager = this.pagerView;
    if (pager == null) {
      return false;
    } else if (!this.dragStarted && !this.downDispatched && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
      return false;
    } else {
      switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
          // The pager never saw the original down, so replay it at the recorded position first.
          if (!this.downDispatched) {
            MotionEvent downEvent = MotionEvent.obtain(event);
            downEvent.setAction(MotionEvent.ACTION_DOWN);
            downEvent.setLocation(this.downX, this.downY);
            pager.dispatchTouchEvent(downEvent);
            downEvent.recycle();
            this.downDispatched = true;
          }

          if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A down needs nothing beyond the replay above; moves go to the pager as they arrive.
            pager.dispatchTouchEvent(event);
          }

          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // The pager gets the up or cancel only if it saw a down, which keeps its event stream
          // balanced.
          if (this.downDispatched) {
            pager.dispatchTouchEvent(event);
          }

          if (this.dragStarted) {
            this.dragStarted = false;
            Function1<? super Boolean, Unit> callback = this.onVerticalPagerDrag;
            if (callback != null) {
              callback.invoke(Boolean.FALSE);
            }
          }

          this.downDispatched = false;
          return true;
        default:
          return false;
      }
    }
  }

  @Override
  public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    // While interception is active, child requests to disallow it are dropped so vertical drags
    // can still be claimed; requests to allow it always go up.
    if (this.interceptVerticalForPager && !this.panelBlocksPager && disallowIntercept) {
      return;
    }
    super.requestDisallowInterceptTouchEvent(disallowIntercept);
  }
}
