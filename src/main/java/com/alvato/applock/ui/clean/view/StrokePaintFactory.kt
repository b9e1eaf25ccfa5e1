/*
 * Builds a new anti-aliased stroke Paint for the gauge on each call, with flat butt ends and the
 * clean_primary colour.
 */
package com.alvato.applock.ui.clean.view

import android.graphics.Paint
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat

internal class StrokePaintFactory(private val gaugeView: StorageGaugeView) : () -> Paint {

    override fun invoke(): Paint {
        return Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            // Read when the paint is built, so the width is whatever strokeWidth holds at that
            // moment.
            strokeWidth = gaugeView.strokeWidth
            strokeCap = Paint.Cap.BUTT
            color = gaugeView.context.getColorCompat(R.color.clean_primary)
        }
    }

}
