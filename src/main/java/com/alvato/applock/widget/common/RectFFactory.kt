/*
 * Creates a new, empty RectF on every invoke, so each caller gets its own instance.
 */
package com.alvato.applock.widget.common

import android.graphics.RectF

internal object RectFFactory : () -> RectF {
    override fun invoke(): RectF {
        return RectF()
    }
}
