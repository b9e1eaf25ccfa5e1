/*
 * Draws a red dot after the text whenever setActiveDot(true) was called, and redraws on each
 * change.
 */
package com.alvato.applock.widget.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text with a small red dot at its top right while something waits for the user. */
class AlertTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    private var activeDot = false

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }

    fun setActiveDot(isActive: Boolean) {
        activeDot = isActive
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!activeDot) return
        // The radius is three dp: at density 2.0 it is 6 px.
        val radius = resources.displayMetrics.density * 3
        // Just past the end of the text, level with its top.
        val textEnd = minOf(paddingLeft + paint.measureText(text.toString()) + radius * 2, width - radius)
        canvas.drawCircle(textEnd, paddingTop + radius, radius, dotPaint)
    }
}
