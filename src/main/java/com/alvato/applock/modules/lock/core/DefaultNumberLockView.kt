/*
 * Lock view with no layout setup of its own; it only supplies an SLockMenuView as the over view
 * for BaseLockView.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import com.alvato.applock.modules.lock.api.SLockMenuView

class DefaultNumberLockView @JvmOverloads constructor(
    context: Context
) : BaseLockView(context) {

    init {
        initView(context)
    }

    private fun initView(context: Context) {

    }

    /**
     * A new menu view is made on each call.
     */
    override fun createOverView(): LockOverView {
        return SLockMenuView(context)
    }
}
