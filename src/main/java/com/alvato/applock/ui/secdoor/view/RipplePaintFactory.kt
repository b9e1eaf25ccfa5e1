/*
 * Builds a fresh anti-aliased, filled, white Paint on each call; SecdoorGuideView fades its alpha
 * as the ripple circle grows.
 */
package com.alvato.applock.ui.secdoor.view

import android.graphics.Color
import android.graphics.Paint

internal class RipplePaintFactory: () -> Paint {
    companion object {
        val instance = RipplePaintFactory()
    }
    override fun invoke(): Paint {
        return Paint().apply {
            this.isAntiAlias = true
            this.style = Paint.Style.FILL
            this.color = Color.WHITE
        }
    }
}
