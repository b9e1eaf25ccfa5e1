/*
 * Gates the app behind the lock screen. Unless told to skip, it fills itself with the lock view
 * from LockControllerFactory and waits for that view's listener calls. One call opens MainActivity
 * and the other opens the password-reset screen.
 */
package com.alvato.applock.ui.lock.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.prompt.LockControllerFactory
import app.ui.base.BaseActivity
import app.ui.base.FadeThemed
import com.alvato.applock.modules.lock.core.BaseLockView
import com.alvato.applock.modules.lock.core.PatternBoardListener
import com.alvato.applock.ui.main.controller.MainActivity
import com.alvato.applock.ui.repwd.controller.ResetPwdActivity

/**
 * The entry check of the app: the saved pattern, or the PIN when one is set, opens MainActivity.
 * The help item of the lock screen opens the forgotten-password screen.
 */
class VerifyActivity : BaseActivity(), FadeThemed, PatternBoardListener {

    companion object {
        private const val EXTRA_CHECK_LOCK = "EXTRA_CHECK_LOCK"

        /** With needCheckLock false, MainActivity opens without asking. */
        fun start(ctx: Context, needCheckLock: Boolean) {
            val intent = Intent(ctx, VerifyActivity::class.java)
            intent.putExtra(EXTRA_CHECK_LOCK, needCheckLock)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra counts as true, so a plain launch still asks.
        if (!intent.getBooleanExtra(EXTRA_CHECK_LOCK, true)) {
            openMain()
            return
        }
        val lockView = LockControllerFactory.createLockOverlay(this)
        lockView.listener = this
        // Bound to this app, a match only reports back here: nothing is broadcast or dismissed.
        lockView.bindPackage(packageName)
        setContentView(lockView)
    }

    /** The pattern or PIN matched. */
    override fun onPatternStarted(view: BaseLockView) {
        openMain()
    }

    /** The help item of the lock screen. */
    override fun onDotRemoved(view: BaseLockView) {
        // This activity is not finished here, so it stays under the reset screen.
        ResetPwdActivity.start(this)
    }

    /**
     * Finishing takes the lock screen off the back stack, so back from MainActivity does not
     * return to it.
     */
    private fun openMain() {
        MainActivity.start(this)
        finish()
    }
}
