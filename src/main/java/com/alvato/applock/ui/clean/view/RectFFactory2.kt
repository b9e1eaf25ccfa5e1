/*
 * Creates a new empty RectF on every call, so no two callers get the same instance.
 */
package com.alvato.applock.ui.clean.view

import android.graphics.RectF

internal object RectFFactory2 : () -> RectF {

    override fun invoke(): RectF {
        return RectF()
    }
}
