/*
 * Checks for and installs a Play in-app update for one activity. startUpdateFlow registers this
 * object as an install-state listener and fetches update info from the lazily created manager. It
 * passes that info to handleUpdateInfo, and fetch failures go to FailureLogger. An update that is
 * already downloaded is completed at once; otherwise an available or in-progress update starts the
 * Play update flow and logs an analytics event. stopUpdateListening undoes the registration, so it
 * pairs with startUpdateFlow on the same instance.
 */
package app.review

import android.app.Activity
import android.os.Build
import analytics.AnalyticsLogger
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import app.log.AppLogger

class UpdateFlow(private val activity: Activity) : InstallStateUpdatedListener {
    // -Dplay.fake=true hands in the library's own stand-in for the Play Store, which has no update.
    private val appUpdateManagerLazy = lazy<AppUpdateManager> {
        if (java.lang.Boolean.getBoolean("play.fake")) FakeAppUpdateManager(activity) else AppUpdateManagerFactory.create(activity)
    }

    override fun onStateUpdate(state: InstallState) {
        AppLogger.log("AppUpdateFlow", "onStateUpdate")
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            AppLogger.log("AppUpdateFlow", "onStateUpdate downloaded")
            // Completes through a manager freshly created from the factory, not the lazy one used
            // elsewhere in this class.
            AppUpdateManagerFactory.create(activity).completeUpdate()
        }
    }

    private fun handleUpdateInfo(appUpdateInfo: AppUpdateInfo, updateType: Int) {
        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            AppLogger.log("AppUpdateFlow", "Downloaded")
            getAppUpdateManager().completeUpdate()
            return
        }
        val updateAvailability = appUpdateInfo.updateAvailability()
        AppLogger.log("AppUpdateFlow", "Availability:" + updateAvailability)
        // Other availability values, such as no update available, match no branch and nothing
        // happens.
        when (updateAvailability) {
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                // 1001 is the request code that the activity's result callback receives for this
                // flow; updateType is FLEXIBLE unless the caller passes another.
                getAppUpdateManager().startUpdateFlowForResult(appUpdateInfo, updateType, activity, 1001)
                AnalyticsLogger.logStringEvent(activity, "app_update_progress")
            }
            UpdateAvailability.UPDATE_AVAILABLE -> {
                getAppUpdateManager().startUpdateFlowForResult(appUpdateInfo, updateType, activity, 1001)
                AnalyticsLogger.logStringEvent(activity, "app_update_available")
            }
        }
    }

    fun stopUpdateListening() {
        // Uses the same platform guard as startUpdateFlow, so the manager is never created below
        // Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        getAppUpdateManager().unregisterListener(this)
    }

    fun startUpdateFlow(updateType: Int = AppUpdateType.FLEXIBLE) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        AppLogger.log("AppUpdateFlow", "startAppUpdateFlow")
        getAppUpdateManager().registerListener(this)
        getAppUpdateManager().appUpdateInfo
            .addOnSuccessListener { appUpdateInfo -> handleUpdateInfo(appUpdateInfo, updateType) }
            .addOnFailureListener(FailureLogger)
    }

    private fun getAppUpdateManager(): AppUpdateManager = appUpdateManagerLazy.value
}
