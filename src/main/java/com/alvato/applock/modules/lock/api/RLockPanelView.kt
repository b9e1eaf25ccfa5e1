/*
 * Pattern lock view whose top overlay is an RLockMenuView, so its toolbar menu is set up only on
 * Android M and later; the theme hook is empty.
 */
package com.alvato.applock.modules.lock.api

import android.content.Context
import com.alvato.applock.modules.lock.core.LockOverView
import com.alvato.applock.modules.lock.core.PatternLockView

class RLockPanelView(context: Context) : PatternLockView(context) {
    init {
        applyInitialTheme(context)
    }

    private fun applyInitialTheme(context: Context) {
    }

    override fun createOverView(): LockOverView {
        return RLockMenuView(this.context)
    }
}
