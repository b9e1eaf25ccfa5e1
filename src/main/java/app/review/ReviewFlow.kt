/*
 * Runs the Play in-app review for one activity. requestReview checks the platform level and
 * connectivity, then requests review info from the lazily created manager, and on success launches
 * the review flow. Two optional callbacks bracket the launch, and they are read only at launch
 * time. If a check is skipped or the request fails, neither callback is called.
 */
package app.review

import android.app.Activity
import android.os.Build
import com.blankj.utilcode.util.NetworkUtils
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import app.log.AppLogger

class ReviewFlow(private val activity: Activity) {
    // Invoked right before the review flow is launched
    private var beforeFlowCallback: (() -> Unit)? = null
    // Invoked once the launched review flow completes
    private var afterFlowCallback: (() -> Unit)? = null

    // -Dplay.fake=true hands in the library's own stand-in for the Play Store.
    private val reviewManagerLazy = lazy<ReviewManager> {
        if (java.lang.Boolean.getBoolean("play.fake")) FakeReviewManager(activity) else ReviewManagerFactory.create(activity)
    }

    private fun launchReviewFlow(reviewInfo: ReviewInfo) {
        AppLogger.log("AppReviewFlow", "launchReviewFlow")
        beforeFlowCallback?.invoke()
        val task = getReviewManager().launchReviewFlow(activity, reviewInfo)
        // Fires on completion whether the task succeeded or failed, since addOnCompleteListener
        // does not filter on success.
        task.addOnCompleteListener { afterFlowCallback?.invoke() }
    }

    fun setBeforeFlowCallback(callback: (() -> Unit)?) {
        this.beforeFlowCallback = callback
    }

    fun setAfterFlowCallback(callback: (() -> Unit)?) {
        this.afterFlowCallback = callback
    }

    fun requestReview() {
        if (!isSdkSupported()) {
            return
        }
        if (!NetworkUtils.isConnected()) {
            return
        }
        AppLogger.log("AppReviewFlow", "startAppReviewFlow")
        val request = getReviewManager().requestReviewFlow()
        // Unsuccessful requests are dropped with no logging and no callback.
        request.addOnCompleteListener { reviewStatus ->
            if (reviewStatus.isSuccessful) {
                val reviewInfo = reviewStatus.result
                launchReviewFlow(reviewInfo)
            }
        }
    }

    private fun getReviewManager(): ReviewManager = reviewManagerLazy.value

    /**
     * The companion is named, so callers can check support as ReviewFlow.isSdkSupported() without
     * an instance.
     */
    companion object SdkCheck {
        fun isSdkSupported(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        }
    }
}
