/*
 * Layout-less screen tied to the lock state. It closes at once when no lock is showing. Otherwise
 * it listens for the lock-gone broadcast, hands itself to LockJob.onResume, and closes when that
 * broadcast arrives.
 */
package com.alvato.applock.ui.lock.controller

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import app.broadcast.LocalBroadcaster
import app.lock.applist.LockJob

/**
 * An invisible screen under the lock overlay. Below API 28 the fingerprint sensor serves only the
 * app in front, so this screen brings the app to the front and runs the fingerprint check there;
 * it closes once the lock is gone.
 */
class FingerprintActivity : Activity() {

    companion object {
        fun start(ctx: Context) {
            val intent = Intent(ctx, FingerprintActivity::class.java)
            // NEW_TASK lets a non-activity context start it. NO_ANIMATION keeps the invisible
            // screen's arrival from showing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            ctx.startActivity(intent)
        }
    }

    private val lockGoneReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any broadcast matching the filter closes the screen; the intent's contents are not
            // read.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If it starts after the lock is already gone, it closes before registering anything.
        if (!LockJob.instance.isShowing()) {
            finish()
            return
        }
        LocalBroadcaster.registerReceiver2(lockGoneReceiver, IntentFilter("com.alvato.applock.ACTION_LOCK_DID_DISAPPEAR"))
        LockJob.instance.onResume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcaster.unregisterReceiver2(lockGoneReceiver)
    }
}
