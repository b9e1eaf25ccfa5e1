/*
 * Draws and measures text at 1/fontScale of its size, shifted up toward the top of the full-size
 * line.
 */
package com.alvato.support.core.widget.span

import android.text.TextPaint
import android.text.style.SuperscriptSpan

class TopAlignSuperscriptSpan(
    private var fontScale: Float = 2f,
    private val shiftPercentage: Float = 0.33f
) : SuperscriptSpan() {

    override fun updateDrawState(textPaint: TextPaint) {
        val top = textPaint.ascent()
        textPaint.textSize /= fontScale
        val newTop = textPaint.fontMetrics.ascent
        // With an ascent of -20 and a fontScale of 2, the new ascent is about -10, so the shift is
        // 0.67 × (-20 + 10) ≈ -6.7, truncated to -6, which moves the text up.
        textPaint.baselineShift += (top - top * shiftPercentage - (newTop - newTop * shiftPercentage)).toInt()
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        updateDrawState(textPaint)
    }
}
