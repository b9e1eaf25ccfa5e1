/*
 * Supplies a fresh anti-aliased, filled, white Paint on each call; SecdoorGuideView uses it lazily
 * to draw the mark circle around the logo.
 */
package com.alvato.applock.ui.secdoor.view

import android.graphics.Color
import android.graphics.Paint

internal class MarkPaintFactory: () -> Paint {
    companion object {
        val instance = MarkPaintFactory()
    }
    override fun invoke(): Paint {
        return Paint().apply {
            this.isAntiAlias = true
            this.style = Paint.Style.FILL
            this.color = Color.WHITE
        }
    }
}
