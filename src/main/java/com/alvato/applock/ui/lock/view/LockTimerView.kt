/*
 * Draws a progress ring behind the view's children: first a full background circle, then an arc
 * whose sweep follows percent. The stroke width, both paints and the arc rectangle are lazy, so
 * each is built on first use during drawing. The paint providers read strokeWidth from this view.
 * Setting percent invalidates the view so the ring is drawn again.
 */
package com.alvato.applock.ui.lock.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.annotation.FloatRange
import app.ui.deferredview.BaseFrameLayout

class LockTimerView(context: Context, attrs: AttributeSet): BaseFrameLayout(context, attrs) {
    @FloatRange(from = 0.0, to = 100.0)
    var percent: Float = 100f
        set(value) {
            // Every assignment calls refresh, even when the value is unchanged.
            field = value
            refresh()
        }

    /**
     * Internal so the providers in this package can read it.
     */
    internal val strokeWidth: Float by lazy(StrokeWidthProvider(this))
    private val bgPaint: Paint by lazy(BgPaintProvider(this))
    private val pgPaint: Paint by lazy(PgPaintProvider(this))
    private val rect: RectF by lazy(RectFProvider)

    private fun refresh() {
        invalidate()
    }

    init {
        init(context)
    }

    private fun init(ctx: Context) {

    }

    override fun drawBeforeChildren(canvas: Canvas) {
        // The radius uses only the width. It is inset by strokeWidth so the stroke stays inside
        // the view.
        canvas.drawCircle(
            width * .5f,
            height * .5f,
            width * .5f - strokeWidth,
            bgPaint
        )

        // One rectangle is reused and reset on each draw, so no new object is made while drawing.
        rect.left = strokeWidth
        rect.top = strokeWidth
        rect.right = width - strokeWidth
        rect.bottom = height - strokeWidth

        // Arc starts at the top (-90 degrees) and sweeps clockwise by the percent
        val degress = percent * .01f * 360f
        // For percent 25, the sweep is 25 * 0.01 * 360 = 90 degrees, a quarter ring. At 100 the
        // arc closes the full circle.
        canvas.drawArc(rect, -90f, degress, false, pgPaint)
    }

}
