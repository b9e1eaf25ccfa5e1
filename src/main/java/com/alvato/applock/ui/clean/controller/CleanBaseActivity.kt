package com.alvato.applock.ui.clean.controller

import app.ui.base.BaseActivity

/**
 * A base class for cleaning-related activities.
 */
abstract class CleanBaseActivity : BaseActivity()
