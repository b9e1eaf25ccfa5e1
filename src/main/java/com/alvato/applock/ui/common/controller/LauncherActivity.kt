package com.alvato.applock.ui.common.controller

import android.os.Bundle
import app.helper.ReviewHelper
import app.ui.base.BaseActivity

/**
 * The launcher entry: the first-run guide, or the password check before the main screen.
 */
class LauncherActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReviewHelper.openEntry(this)
    }
}
