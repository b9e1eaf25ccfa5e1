/*
 * Checks that the user signs in to Google with the stored user email, then closes the activity.
 * After the sign-in page loads, a script writes that email into the page and clicks next. The page
 * is expected to call back through the JavaScript interface registered as 'client'. verifiedEmail
 * then compares the reported address with the stored one.
 */
package app.auth.google

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.broadcast.AppPreferences
import app.ui.base.BaseActivity
import app.log.Logger
import app.util.ActivityWebViews
import web.view.controller.BaseWebViewController
import com.alvato.support.core.exts.clearCacheSafe
import com.alvato.support.core.exts.exeJavascriptCode
import org.json.JSONObject

class GoogleVerifyWebController(act: BaseActivity) : BaseWebViewController(act) {
    private val emailProvider by lazy { AppPreferences.getUserEmail() }

    override fun createWebView(): WebView? {
        return ActivityWebViews.create(getActivity())
    }

    override fun isCustomViewEnabled(): Boolean {
        return true
    }

    @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
    override fun onWebViewCreated(view: WebView) {
        view.clearCacheSafe()
        super.onWebViewCreated(view)
        val settings = view.settings
        settings.userAgentString = "AppLock"
        // Makes verifiedEmail callable from page scripts as client.verifiedEmail. Only methods
        // annotated with JavascriptInterface can be reached this way.
        view.addJavascriptInterface(this, "client")
    }

    @JavascriptInterface
    fun verifiedEmail(email: String) {
        Logger.log("GGVerifyWebController", "verifiedEmail:$email")
        // Interface calls arrive on a web view background thread, so setting the result and
        // finishing are posted to the UI thread. If the emails do not match, the activity finishes
        // without setting a result.
        getActivity().runOnUiThread(Runnable {
            if (emailValue == email) {
                getActivity().setResult(Activity.RESULT_OK)
                getActivity().finish()
            } else {
                getActivity().finish()
            }
        })
    }

    override fun notifyPageFinished(view: WebView, url: String) {
        super.notifyPageFinished(view, url)
        if (url.startsWith("https://accounts.google.com/ServiceLogin")) {
            view.exeJavascriptCode(buildLoginScript())
        }
    }

    private fun buildLoginScript(): String {
        return "var element = document.getElementById('Email').value=" + JSONObject.quote(emailValue) + ";" + "var elements = document.getElementById('next').click();"
    }

    private val emailValue: String
        get() = emailProvider
}
