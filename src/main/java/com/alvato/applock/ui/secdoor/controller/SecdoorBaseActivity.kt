/*
 * Abstract activity base whose overridable applyLock hook, by default, calls openEntry with this
 * activity.
 */
package com.alvato.applock.ui.secdoor.controller

import app.helper.ReviewHelper
import app.ui.base.BaseActivity

abstract class SecdoorBaseActivity: BaseActivity() {

    protected open fun applyLock() {
        ReviewHelper.openEntry(this)
    }
}
