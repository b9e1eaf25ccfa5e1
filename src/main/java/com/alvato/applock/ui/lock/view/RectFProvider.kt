/*
 * Supplies a new empty RectF to LockTimerView's lazy arc bounds.
 */
package com.alvato.applock.ui.lock.view

import android.graphics.RectF

object RectFProvider: () -> RectF {
    override fun invoke(): RectF {
        return RectF()
    }
}
