/*
 * Returns the viewEdge12dp dimension resource in pixels, read from the gauge's context, as a
 * Float, looked up again on every call.
 */
package com.alvato.applock.ui.clean.view

import com.alvato.applock.R
import com.alvato.support.core.exts.getPixelSize

internal class EdgeMarginProvider(private val gaugeView: StorageGaugeView) : () -> Float {

    override fun invoke(): Float {
        return gaugeView.context.getPixelSize(R.dimen.viewEdge12dp).toFloat()
    }
}
