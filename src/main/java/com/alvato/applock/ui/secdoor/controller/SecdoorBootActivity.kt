/*
 * Activity launched as the root of a fresh task: on creation it starts LockService and then opens
 * whichever secret-door feature key is stored in AppPreferences.
 */
package com.alvato.applock.ui.secdoor.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.broadcast.AppPreferences
import app.torvabex.ShortcutController
import app.ui.base.BaseActivity
import app.ui.base.Marker
import com.alvato.applock.service.LockService

class SecdoorBootActivity : BaseActivity(), Marker {

    companion object {
        fun start(ctx: Context) {
            try {
                Intent(ctx, SecdoorBootActivity::class.java).apply {
                    // CLEAR_TASK with NEW_TASK replaces any existing task, and NEW_TASK also lets
                    // a non-activity context start it; any launch failure is caught and only
                    // printed.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(this)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LockService.start(this)
        ShortcutController.openFeature(this, AppPreferences.getSecdoorApp())
    }

}
