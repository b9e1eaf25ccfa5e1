/*
 * Decides when to ask the user for a store review, records the outcome in AppPreferences, and also
 * routes the launch screen. setup stores the install time and version code. shouldAskReview
 * compares the saved review time and the install time with now. requestReview then uses the in-app
 * review flow when the SDK supports it, otherwise a rate-us dialog. It saves the current time when
 * a prompt starts and -1 once the user is done.
 */
package app.helper

import android.content.Context
import analytics.AnalyticsLogger
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.log.Logger
import app.ui.base.BaseActivity
import app.review.ReviewFlow
import app.storage.PathHelper
import app.util.SystemInfoUtils
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.ui.lock.controller.VerifyActivity
import com.alvato.applock.ui.settings.controller.GuideFlowActivity
import kotlin.math.abs

object ReviewHelper {

    fun setup(ctx: Context) {
        AppPreferences.saveAppInstallTimeOnce(System.currentTimeMillis())
        AppPreferences.setAppVersionCode(SystemInfoUtils.getVersionCode(ctx))
    }

    fun openEntry(act: BaseActivity) {
        if (AppPreferences.hasUserEmail() && AppPreferences.hasPatternLockPassword()) {
            // Users with both an email and a pattern saved go to verification, all others go to
            // the guide flow. The current activity is finished either way.
            VerifyActivity.start(act, needCheckLock = true)
        } else {
            GuideFlowActivity.start(act)
        }
        act.finish()
    }

    // -1 is stored once the review flow or the rate dialog has been completed
    fun shouldAskReview(): Boolean {
        val lastTime = AppPreferences.getAppReviewGuideTime()
        if (lastTime == -1L) {
            Logger.log(
                tag = "BusKit",
                msg = "Review Rate"
            )
            return false
        }
        val time = System.currentTimeMillis()
        // Asks only if more than 7 days (604,800,000 ms) have passed since the last request and
        // more than 3 days since install. abs counts the gap by size, so a clock set backwards
        // still counts. For example, a last ask 8 days ago with an install 2 days ago logs Gap2
        // and returns false.
        if (abs(time - lastTime) > 1000L * 60 * 60 * 24 * 7) {
            if (abs(time - AppPreferences.getAppInstallTime()) > 1000L * 60 * 60 * 24 * 3) {
                return true
            } else {
                Logger.log(
                    tag = "BusKit",
                    msg = "Review Gap2"
                )
            }
        } else {
            Logger.log(
                tag = "BusKit",
                msg = "Review Gap1"
            )
        }
        return false
    }

    fun requestReview(act: BaseActivity): Boolean {
        if (!shouldAskReview()) return false
        // The time is captured once, so both branches save the same moment.
        val time = System.currentTimeMillis()
        if (ReviewFlow.isSdkSupported()) {
            ReviewFlow(act).apply {
                setBeforeFlowCallback {
                    // Saving the time before the flow starts restarts the 7-day wait even if the
                    // flow never completes.
                    AppPreferences.setAppReviewGuideTime(time)
                    AnalyticsLogger.logEvent(act, "app_review_start")
                }
                setAfterFlowCallback {
                    AppPreferences.setAppReviewGuideTime(-1L)
                    AnalyticsLogger.logEvent(act, "app_review_complete")
                }
            }.requestReview()
        } else {
            AppPreferences.setAppReviewGuideTime(time)
            // The time is already saved, so dismissing the dialog without rating still delays the
            // next ask by 7 days. Only the rate action stores -1, which blocks all later asks.
            DialogHelper.showRateUsDialog(act, act.supportFragmentManager){
                AppPreferences.setAppReviewGuideTime(-1L)
                GlobalApp.instance.enterOfflineMode()
                PathHelper.openStorePage(act)
                AnalyticsLogger.logEvent(act, "app_review_guide_rate")
            }
            AnalyticsLogger.logEvent(act, "app_review_guide_pv")
        }
        // True means a prompt was started, not that the user left a review.
        return true
    }
}
