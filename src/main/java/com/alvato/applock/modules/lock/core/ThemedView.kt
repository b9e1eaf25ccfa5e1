/*
 * Base frame layout that sets AppTheme on its context during construction.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R

abstract class ThemedView @JvmOverloads constructor(
    context: Context
) : BaseFrameLayout(context) {
    init {
        setupTheme(context)
    }

    /**
     * Runs from init, so an override executes before the subclass's own properties are
     * initialized.
     */
    protected open fun setupTheme(context: Context) {
        context.setTheme(R.style.AppTheme)
    }
}
