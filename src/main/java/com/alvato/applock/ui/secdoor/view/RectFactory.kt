/*
 * Returns a new empty Rect on each call; the guide view reuses it for hit tests against the logo.
 */
package com.alvato.applock.ui.secdoor.view

import android.graphics.Rect

internal class RectFactory: () -> Rect {
    companion object {
        val instance = RectFactory()
    }
    override fun invoke(): Rect {
        return Rect()
    }
}
