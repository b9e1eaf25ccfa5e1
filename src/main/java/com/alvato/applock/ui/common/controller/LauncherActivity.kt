/*
 * Entry screen that first offers share intents to the vault helper and closes when the helper
 * takes them. Every other launch goes through ReviewHelper.openEntry.
 */
package com.alvato.applock.ui.common.controller

import android.content.Intent
import android.os.Bundle
import app.helper.ReviewHelper
import app.ui.base.BaseActivity
import com.alvato.applock.modules.vault.VaultMediaHelper

/**
 * The launcher entry: the first-run guide, or the password check before the main screen.
 * Photos, videos, audio and files shared from another app go to the vault's move-in instead.
 */
class LauncherActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shared = when (intent.action) {
            Intent.ACTION_SEND -> VaultMediaHelper.handleSendIntent(this, intent)
            Intent.ACTION_SEND_MULTIPLE -> VaultMediaHelper.handleSendMultipleIntent(this, intent)
            else -> false
        }
        // A false from the helper, even for a share, falls through to the normal entry instead of
        // closing.
        if (shared) finish() else ReviewHelper.openEntry(this)
    }
}
