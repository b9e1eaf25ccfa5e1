/*
 * Builds the stroke paint for LockTimerView's full background ring: anti-aliased, round-capped and
 * translucent black.
 */
package com.alvato.applock.ui.lock.view

import android.graphics.Paint
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat

class BgPaintProvider(private val view: LockTimerView) : () -> Paint{
    override fun invoke(): Paint {
        return Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            // Uses the view's lazy strokeWidth, so both of its paints get one width.
            strokeWidth = view.strokeWidth
            strokeCap = Paint.Cap.ROUND
            color = view.context.getColorCompat(R.color.transparentBlackThree)
        }
    }
}
