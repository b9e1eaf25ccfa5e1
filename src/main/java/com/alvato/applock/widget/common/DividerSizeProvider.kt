/*
 * Returns, on each invoke, the divider thickness in pixels that getPixelSize gives for the
 * divSize2dp dimension, looked up through the given SectorProgressView's context.
 */
package com.alvato.applock.widget.common

import com.alvato.applock.R
import com.alvato.support.core.exts.getPixelSize

internal class DividerSizeProvider(private val view: SectorProgressView) : () -> Float {

    override fun invoke(): Float {
        return getDividerSize()
    }

    fun getDividerSize(): Float {
        return view.context.getPixelSize(R.dimen.divSize2dp).toFloat()
    }
}
