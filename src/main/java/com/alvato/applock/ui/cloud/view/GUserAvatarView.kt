/*
 * Draws a circular progress ring over an image. The image is drawn first, then a full background
 * circle, then an arc whose sweep follows percent. Both paints share one stroke width taken from a
 * dimension resource and are built lazily on first use. Setting percent invalidates the view, so
 * the next onDraw repaints the arc.
 */
package com.alvato.applock.ui.cloud.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.annotation.FloatRange
import androidx.appcompat.widget.AppCompatImageView
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getPixelSize

class GUserAvatarView(
    context: Context,
    attrs: AttributeSet
) : AppCompatImageView(context, attrs) {
    private val strokeWidth: Float by lazy { context.getPixelSize(R.dimen.viewEdge3dp).toFloat() }
    private val bgPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = this@GUserAvatarView.strokeWidth
            strokeCap = Paint.Cap.ROUND
            color = getContext().getColorCompat(R.color.progressBg)
        }
    }
    private val pgPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = this@GUserAvatarView.strokeWidth
            strokeCap = Paint.Cap.ROUND
            color = getContext().getColorCompat(R.color.colorSecondary)
        }
    }
    private val rect: RectF by lazy { RectF() }

    init {
        setup(context)
    }

    private fun setup(ctx: Context) {

    }

    /**
     * Expected to be between 0 and 100. Every assignment triggers a redraw, even when the value is
     * unchanged.
     */
    @FloatRange(from = 0.0, to = 100.0)
    var percent: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val centerX = width * 0.5f
        val centerY = height * 0.5f
        // Strokes are centered on their path, so insetting by half the stroke width keeps the
        // whole ring inside the view bounds.
        val dis = strokeWidth * 0.5f
        val radius = width * 0.5f - dis
        canvas.drawCircle(centerX, centerY, radius, bgPaint)

        rect.left = dis
        rect.top = dis
        rect.right = width - dis
        rect.bottom = height - dis

        // Progress arc starts at the top and runs clockwise
        val angle = percent * 0.01f * 360f
        // The sweep is percent times 3.6 degrees, so 50 gives 180 and the arc ends at the bottom.
        // Passing false draws only the arc, not a filled wedge.
        canvas.drawArc(rect, -90f, angle, false, pgPaint)
    }
}
