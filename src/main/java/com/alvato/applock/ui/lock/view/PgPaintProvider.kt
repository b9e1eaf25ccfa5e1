/*
 * Builds the stroke paint for LockTimerView's progress arc: anti-aliased, round-capped, as wide as
 * the view's stroke, in the secondary color.
 */
package com.alvato.applock.ui.lock.view

import android.graphics.Paint
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat

class PgPaintProvider(private val view: LockTimerView) : () -> Paint{
    override fun invoke(): Paint {
        return Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = view.strokeWidth
            strokeCap = Paint.Cap.ROUND
            color = view.context.getColorCompat(R.color.colorSecondary)
        }
    }
}
