/*
 * Returns a new empty RectF each time it is called as a factory function.
 */
package com.alvato.applock.ui.boost.view

import android.graphics.RectF

internal object RectFFactory : () -> RectF {
    override fun invoke(): RectF {
        return RectF()
    }
}
