/*
 * Has no layout: onCreate starts LockService and finishes in the same call, so the screen lives
 * only for that moment.
 */
package com.alvato.applock.ui.common.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alvato.applock.service.LockService

/**
 * An invisible screen that starts the lock service and closes: from the background (boot, a
 * killed service) the service may only be started while a screen of the app is in front.
 */
class LockServActivity : Activity() {

    companion object {
        fun start(ctx: Context) {
            val intent = Intent(ctx, LockServActivity::class.java)
            // NEW_TASK lets receivers, services or the application context start it. NO_ANIMATION
            // keeps the brief screen from showing a transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LockService.start(this)
        finish()
    }
}
