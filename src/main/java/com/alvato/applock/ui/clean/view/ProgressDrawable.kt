/*
 * Draws a white arc with round caps that fits the smaller side of its bounds and turns with the
 * drawable level. Every level change triggers a redraw.
 */
package com.alvato.applock.ui.clean.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.min

/**
 * Indeterminate spinner for a ProgressBar: a white three-quarter ring whose start angle follows
 * the level (0..10000) that the ProgressBar's indeterminate animation sets.
 */
class ProgressDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        val size = min(bounds.width(), bounds.height()).toFloat()
        paint.strokeWidth = size * 0.08f
        // Bounds of 100×80 give size 80, stroke 6.4 and radius 36.8. Half the stroke lies outside
        // the radius, so the ring's outer edge sits at 40 and stays inside the bounds.
        val radius = (size - paint.strokeWidth) * 0.5f
        rect.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
            bounds.exactCenterX() + radius, bounds.exactCenterY() + radius)
        // Canvas angles run clockwise from the right, so level 0 starts at -90°, the top, and
        // level 2500 starts at 0°. The 270° sweep leaves a quarter gap.
        canvas.drawArc(rect, level / 10000f * 360f - 90f, 270f, false, paint)
    }

    override fun onLevelChange(level: Int): Boolean {
        invalidateSelf()
        return true
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
