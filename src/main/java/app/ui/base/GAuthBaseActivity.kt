package app.ui.base

import android.content.Intent
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.cloud.CloudSyncJob
import app.log.Logger
import google.signin.GoogleAccount
import google.signin.GoogleAuthHelper

/**
 * A screen that turns cloud sync on through Google sign-in: startCloudSync opens the sign-in flow,
 * and a successful result saves the account profile and starts the sync job.
 */
abstract class GAuthBaseActivity : BaseActivity() {

    /**
     * Signs in with the Drive scopes, pinned to the saved account when there is one. The result
     * arrives in onActivityResult.
     */
    protected fun startCloudSync() {
        GoogleAuthHelper.startSignIn(this, AppPreferences.getUserEmail())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val handled = GoogleAuthHelper.handleSignInResult(this, requestCode, data, { account ->
            onGAuthSuccess(account)
        }, { statusCode ->
            Logger.d("GAuthBaseActivity", "sign in failed:$statusCode")
        })
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Saves the account's email, name and avatar, then turns sync on and runs it.
     */
    open fun onGAuthSuccess(account: GoogleAccount) {
        AppPreferences.setUserEmail(account.email)
        AppPreferences.setUserName(account.displayName)
        AppPreferences.setUserAvatar(account.photoUrl)
        LocalBroadcaster.sendUserInfoChanged()
        CloudSyncJob.get().onFinish()
    }
}
