/*
 * Hosts LockJob's lock view inside an activity. Each create or new intent registers this screen
 * with LockJob and sets a lock view, bound to the intent's package, as content. Resume and pause
 * forward to LockJob's onResume and onDismiss, and destroy clears the registration.
 */
package com.alvato.applock.ui.lock.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.lock.applist.LockJob
import app.ui.base.BaseActivity
import app.util.IntentUtils

/**
 * The lock screen as an activity, used where an overlay window cannot be shown. It shows the
 * shared lock view of LockJob, which finishes this screen once the app is unlocked.
 */
class LockActivity : BaseActivity() {

    companion object {
        private const val EXTRA_PKG_NAME = "EXTRA_PKG_NAME"

        fun start(ctx: Context, pkg: String) {
            val intent = Intent(ctx, LockActivity::class.java)
            intent.putExtra(EXTRA_PKG_NAME, pkg)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LockJob.instance.setActivity(this)
        showLockView(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the newest package instead of the first one.
        setIntent(intent)
        LockJob.instance.setActivity(this)
        showLockView(intent)
    }

    /** The view is made with the application context, since LockJob keeps it after this screen. */
    private fun showLockView(intent: Intent) {
        // A missing package extra binds an empty name.
        val pkg = intent.getStringExtra(EXTRA_PKG_NAME) ?: ""
        val lockView = LockJob.instance.obtainLockView(applicationContext, true)
        lockView.bindPackage(pkg)
        lockView.setDrawOverlays(false)
        setContentView(lockView)
    }

    override fun onResume() {
        super.onResume()
        LockJob.instance.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        // Every pause reaches onDismiss, including the one caused by going home on back; it pairs
        // with onResume above.
        LockJob.instance.onDismiss()
    }

    /** Leaving the lock screen goes home; the locked app stays behind it. */
    override fun onBackPressed() {
        IntentUtils.goHome(this)
        // finish removes this screen once the home screen has been asked for, so it does not stay
        // on the back stack.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with setActivity in onCreate and onNewIntent.
        LockJob.instance.clearActivity()
    }
}
