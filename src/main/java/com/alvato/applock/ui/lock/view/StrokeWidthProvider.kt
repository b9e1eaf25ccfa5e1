/*
 * Turns the viewEdge8dp dimension into pixels as a Float, used as LockTimerView's lazy stroke
 * width.
 */
package com.alvato.applock.ui.lock.view

import com.alvato.applock.R
import com.alvato.support.core.exts.getPixelSize

class StrokeWidthProvider(private val view: LockTimerView) : () -> Float{
    private val strokeWidth: Float
        get() = view.context.getPixelSize(R.dimen.viewEdge8dp).toFloat()

    override fun invoke(): Float {
        return strokeWidth
    }
}
