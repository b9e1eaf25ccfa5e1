/*
 * Returns the viewEdge12dp dimension resource as a pixel Float, reading it from the gauge view's
 * context on every call.
 */
package com.alvato.applock.ui.boost.view

import com.alvato.applock.R
import com.alvato.support.core.exts.getPixelSize

internal class EdgeDimenProvider(private val view: BoostGaugeView) : () -> Float {
    fun getEdgeDimen(): Float {
        return view.context.getPixelSize(R.dimen.viewEdge12dp).toFloat()
    }

    override fun invoke(): Float = getEdgeDimen()
}
