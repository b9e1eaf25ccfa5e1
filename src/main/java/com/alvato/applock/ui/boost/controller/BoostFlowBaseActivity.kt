/*
 * Runs the shared boost flow behind RBoostFlowActivity and SBoostFlowActivity, with its path fixed
 * by a single stale-boost check. When a boost is due, the anime view plays first, its fade-out
 * drives the MotionLayout to its end, and reaching the show state frees memory and sets RESULT_OK.
 * Otherwise the description says memory was already freed and the layout jumps straight to its
 * end. onCreate must set the layout before setupContent, which registers this activity as the
 * transition listener.
 */
package com.alvato.applock.ui.boost.controller

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.motion.widget.MotionLayout
import app.boost.BoostUtils
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.qualeza.CoverStyle
import app.ui.base.BaseActivity
import com.alvato.applock.R
import com.alvato.applock.ui.boost.view.BoostAnimeView
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.immersiveStatusBar
import app.log.Logger

abstract class BoostFlowBaseActivity : BaseActivity(), MotionLayout.TransitionListener {
    /**
     * Computed once, on first read in setupContent, so later changes to the stale state cannot
     * switch branches mid-flow.
     */
    private val releaseFlag by lazy { BoostUtils.isBoostStale() }

    private fun finishWithResult() {
        // The broadcast goes out from BoostUtils' completion callback, not immediately.
        BoostUtils.boostMemory(this) {
            LocalBroadcaster.sendBoostFinish()
        }
        // Stamping the boost time here is what lets a later isBoostStale return false.
        AppPreferences.setLastBoostTime()
        // Sets the result without calling finish, so the caller receives RESULT_OK only once the
        // user leaves.
        setResult(Activity.RESULT_OK)
    }

    private fun loadAds() {
    }

    private fun setupContent() {
        findViewById<MotionLayout>(R.id.motionLayout).addTransitionListener(this)

        if (releaseFlag) {
            // Fills the message with the anime view's release length plus an M suffix, for example
            // 120 becomes 120M.
            findViewById<TextView>(R.id.txvDesc).text = getString(R.string.boost_release_msg, "${findViewById<BoostAnimeView>(R.id.animeView).getReleaseLen()}M")
            // The fade-out callback is set before startAnimation, so the end of the animation is
            // what moves the layout forward.
            findViewById<BoostAnimeView>(R.id.animeView).setFadeOutAction {
                this.findViewById<MotionLayout>(R.id.motionLayout).transitionToEnd()
            }
            findViewById<BoostAnimeView>(R.id.animeView).startAnimation()
        } else {
            findViewById<TextView>(R.id.txvDesc).text = getString(R.string.boost_used_msg)
            // No result is set on this path, so the caller gets Android's default RESULT_CANCELED.
            findViewById<MotionLayout>(R.id.motionLayout).transitionToEnd()
        }

    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).apply {
            setSupportActionBar(this)
            setNavigationOnClickListener {
                onBackPressed()
            }
            setTitleTextColor(this@BoostFlowBaseActivity.getColorCompat(R.color.textColorWhite))
        }
    }

    private fun initListeners() {
    }

    private fun showAds() {
        Logger.debug("BoostFlowActivity", "showAds")

        val motionLayout = findViewById<MotionLayout>(R.id.motionLayout)
        when (motionLayout.currentState) {
            R.id.hide -> {

            }

            else -> {}
        }
    }

    override fun getThemeType(): CoverStyle {
        return CoverStyle.COMMON_POPUP
    }

    override fun onFirstResumed() {
        super.onFirstResumed()
        loadAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boost_flow)
        immersiveStatusBar()
        initListeners()
        setupToolbar()
        setupContent()
    }

    override fun onTransitionCompleted(motionLayout: MotionLayout, currentId: Int) {
        // Only a completed transition that lands on the show state during a release run finishes
        // the boost; the non-release jump is ignored here.
        if (releaseFlag && currentId == R.id.show) {
            finishWithResult()
            showAds()
        }
    }

    override fun onTransitionChange(motionLayout: MotionLayout, startId: Int, endId: Int, progress: Float) {

    }

    override fun onTransitionStarted(motionLayout: MotionLayout, startId: Int, endId: Int) {

    }

    override fun onTransitionTrigger(motionLayout: MotionLayout, triggerId: Int, positive: Boolean, progress: Float) {

    }

}
