/*
 * Wraps Google Play services sign-in and OAuth token fetching for the Drive file and app-data
 * scopes. startSignIn launches the interactive sign-in screen with request code 2020. The host
 * activity must pass its activity-result arguments to handleSignInResult, which turns the outcome
 * into GoogleAccount callbacks or starts a resolution. silentSignIn2 signs in without UI and
 * reports through the same callbacks, either at once or through SignInListener. Most failures are
 * printed and swallowed rather than thrown.
 */
package google.signin

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import app.log.Logger
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

object GoogleAuthHelper {
    /**
     * Returns null for an empty email or an unexpected error, and returns the marker string
     * "NeedPermission" when GoogleAuthException is thrown. GoogleAuthUtil.getToken blocks, so this
     * must run off the main thread.
     */
    fun fetchToken(ctx: Context, email: String): String? {
        try {
            if (email.isEmpty()) return null
            return GoogleAuthUtil.getToken(ctx, Account(email, "com.google"), "oauth2: https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/drive.appdata")
        } catch (e: GoogleAuthException) {
            e.printStackTrace()
            return "NeedPermission"
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return null
    }

    fun startSignIn(act: Activity, email: String) {
        try {
            // With no email the user picks an account and the profile is requested. With an email,
            // that account is preselected through setAccountName.
            val signInOptions = if (email.isEmpty()) {
                GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestProfile()
                        .requestEmail()
                        .requestScopes(Scope(Scopes.DRIVE_FILE), Scope(Scopes.DRIVE_APPFOLDER))
                        .build()
            } else {
                GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(Scope(Scopes.DRIVE_FILE), Scope(Scopes.DRIVE_APPFOLDER))
                        .setAccountName(email)
                        .build()
            }
            val client = GoogleSignIn.getClient(act, signInOptions)
            // This request code must match the 2020 checked in handleSignInResult.
            act.startActivityForResult(client.signInIntent, 2020)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun silentSignIn2(ctx: Context, email: String, success: (GoogleAccount) -> Unit, failure: ((Int) -> Unit)?) {
        try {
            val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestProfile().requestEmail().requestScopes(Scope(Scopes.DRIVE_FILE), Scope(Scopes.DRIVE_APPFOLDER)).setAccountName(email).build()
            val task = GoogleSignIn.getClient(ctx, signInOptions).silentSignIn()
            // A task that has already succeeded calls success synchronously. Otherwise the
            // listener reports once the task completes.
            if (task.isSuccessful) {
                task.result?.also { success.invoke(it.toGGAccount()) }
            } else {
                task.addOnCompleteListener(SignInListener(success, failure))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun handleSignInResult(activity: Activity, requestCode: Int, data: Intent?, success: (GoogleAccount) -> Unit, failure: ((Int) -> Unit)): Boolean {
        // Returns true for every result carrying code 2020, even with null data or no callback
        // fired, so the caller treats it as handled.
        if (requestCode == 2020) {
            if (data != null) {
                val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                if (result != null) {
                    val statusCode = result.status.statusCode
                    Logger.d("GGAuthUtils", "statusCode:$statusCode")
                    if (result.isSuccess) {
                        val account = result.signInAccount
                        if (account != null) {
                            success.invoke(account.toGGAccount())
                            Logger.d("GGAuthUtils", "isSuccess email:${account.email}")
                        }

                    } else {
                        if (result.status.hasResolution()) {
                            try {
                                // The resolution is launched with code 2021, and this method
                                // returns false for results carrying that code.
                                result.status.startResolutionForResult(activity, 2021)
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        } else {
                            // A user cancellation fires neither callback.
                            if (statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                                failure.invoke(statusCode)
                            }
                        }
                    }

                }

            }
            return true
        }
        return false
    }

    /**
     * Any exception from the availability check is reported as unavailable.
     */
    fun isPlayServicesAvailable(ctx: Context): Boolean {
        return try {
            val cr = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx)
            cr == ConnectionResult.SUCCESS
        } catch (e: Throwable) {
            false
        }
    }

    private class SignInListener(private val success: (GoogleAccount) -> Unit, private val failure: ((Int) -> Unit)?) : OnCompleteListener<GoogleSignInAccount> {
        override fun onComplete(task: Task<GoogleSignInAccount>) {
            try {
                // getResult rethrows a failed task as ApiException, whose status code goes to
                // failure. A null account fires neither callback.
                val account = task.getResult(ApiException::class.java)
                if (account != null) {
                    success.invoke(account.toGGAccount())
                }
            } catch (e: ApiException) {
                e.printStackTrace()
                if (failure != null) {
                    failure.invoke(e.statusCode)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
