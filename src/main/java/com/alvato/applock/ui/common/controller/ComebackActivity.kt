/*
 * A pass-through screen. When the app already has another live activity, it closes at once so that
 * screen shows; otherwise it starts the usual entry flow through ReviewHelper.openEntry.
 */
package com.alvato.applock.ui.common.controller

import android.os.Bundle
import app.helper.ReviewHelper
import app.ui.base.BaseActivity
import com.alvato.applock.app.GlobalApp

/**
 * Opened from the app's notifications: back to the screen the app was showing, or, with no screen
 * open, in through the same entry as the launcher.
 */
class ComebackActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This screen is counted too, so more than one means the app already shows a screen.
        if (GlobalApp.instance.activityCount > 1) {
            finish()
        } else {
            ReviewHelper.openEntry(this)
        }
    }
}
