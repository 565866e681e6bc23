/*
 * Draws a small loading ring: a faint full circle with a cyan quarter arc that an endless 800 ms
 * animator spins once per cycle. The animator runs only while the view is visible and attached.
 * show, attach, detach and visibility changes all start or stop it. Each frame stores the angle
 * and invalidates, and onDraw reads that angle.
 */
package com.zb.live.sdk.feed

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

class LiveSpinnerView(
    context: Context,
    attrs: AttributeSet?,
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    /**
     * Stroke is 2 dp, which is 6 px at density 3.
     */
    private val strokeWidth = 2f * density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.strokeWidth = this@LiveSpinnerView.strokeWidth
        color = Color.argb(56, 255, 255, 255)
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.strokeWidth = this@LiveSpinnerView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#00FEEB")
    }

    private val arcBounds = RectF()
    private var angle = 0f
    private var animator: ValueAnimator? = null

    fun show() {
        if (visibility != VISIBLE) {
            visibility = VISIBLE
        }
        refreshAnimation()
    }

    fun startAnimation() {
        // Returning early keeps repeated refreshes from stacking a second animator.
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                angle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
    }

    // Runs the spinner only while the view is visible and attached.
    fun refreshAnimation() {
        if (visibility == VISIBLE && isAttachedToWindow) {
            startAnimation()
        } else {
            stopAnimation()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshAnimation()
    }

    override fun onDetachedFromWindow() {
        // Stopping here ends the infinite animator so it no longer invalidates a detached view.
        stopAnimation()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        refreshAnimation()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the parent's measure specs and always takes 22 dp square, e.g. 66 px at density
        // 3.
        val size = (22f * density).toInt()
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        // Insetting by half the stroke keeps it inside the view: a 66 px view with a 6 px stroke
        // gets bounds from 3 to 63.
        val stroke = strokeWidth / 2f
        val size = min(width, height).toFloat()
        arcBounds.set(stroke, stroke, size - stroke, size - stroke)
        // Full track circle, then a quarter arc rotated by the animated angle.
        canvas.drawOval(arcBounds, trackPaint)
        // Subtracting 90 starts the arc at the top when angle is 0, since drawArc counts from
        // three o'clock.
        canvas.drawArc(arcBounds, angle - 90f, 90f, false, progressPaint)
    }

    companion object
}
