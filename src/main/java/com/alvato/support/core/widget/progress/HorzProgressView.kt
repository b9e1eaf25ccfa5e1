/*
 * Draws progress as a rectangle in the theme's accent color, with its width set by setProgress.
 */
package com.alvato.support.core.widget.progress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorOfAttr

/** A flat horizontal bar filled from the left by the progress (0..1). */
class HorzProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var progress = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColorOfAttr(R.attr.colorAccent)
    }

    /** Values outside 0..1 are clamped. */
    fun setProgress(value: Float) {
        // 1.4 becomes 1 and -0.2 becomes 0, so the bar never runs past either edge.
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // At width 200 and progress 0.25 the bar fills 0 to 50 px; at 0 nothing shows.
        canvas.drawRect(0f, 0f, width * progress, height.toFloat(), paint)
    }
}
