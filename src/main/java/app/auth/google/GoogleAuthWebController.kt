/*
 * Drives a web view through a Google sign-in page and passes the access token from the final
 * redirect to an AuthListener. When the sign-in page finishes loading, a script writes the stored
 * user email into the page's Email field and clicks next. interceptUrl checks every navigation and
 * stops at the first url that contains access_token. The listener must be set before that redirect
 * arrives, or the token is dropped.
 */
package app.auth.google

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import app.broadcast.AppPreferences
import app.ui.base.BaseActivity
import app.log.Logger
import app.util.ActivityWebViews
import web.view.controller.BaseWebViewController
import com.alvato.support.core.exts.clearCacheSafe
import com.alvato.support.core.exts.exeJavascriptCode
import org.json.JSONObject

class GoogleAuthWebController(act: BaseActivity) : BaseWebViewController(act) {
    private val emailProvider by lazy { AppPreferences.getUserEmail() }
    private var listener: AuthListener? = null

    fun setListener(listener: AuthListener?) {
        this.listener = listener
    }

    override fun createWebView(): WebView? {
        return ActivityWebViews.create(getActivity())
    }

    override fun interceptUrl(view: WebView, url: String): Boolean {
        // The url may carry the access token, so only the part before query and fragment is logged
        Logger.log("GGAuthWebController", "Url:${url.substringBefore('#').substringBefore('?')}")
        if (url.contains("access_token=")) {
            // The token comes back in the fragment, which Uri does not parse as a query, so '#' is
            // turned into '?' first. For example, 'cb#access_token=abc&x=1' becomes
            // 'cb?access_token=abc&x=1' and yields 'abc'. If the parameter is missing, the
            // listener gets an empty string.
            val cus = Uri.parse(url.replace("#", "?"))
            listener?.onAccessToken(cus.getQueryParameter("access_token") ?: "")
            return true
        }
        return false
    }

    override fun isCustomViewEnabled(): Boolean {
        return false
    }

    @SuppressLint("JavascriptInterface")
    override fun onWebViewCreated(view: WebView) {
        view.clearCacheSafe()
        super.onWebViewCreated(view)
        val settings = view.settings
        settings.userAgentString = "Chrome/43.0.2357.65 Mobile"
    }

    override fun notifyPageFinished(view: WebView, url: String) {
        super.notifyPageFinished(view, url)
        if (url.startsWith("https://accounts.google.com/ServiceLogin")) {
            view.exeJavascriptCode(buildLoginScript())
        }
    }

    private val email: String
        get() = emailProvider

    private fun buildLoginScript(): String {
        // JSONObject.quote wraps the email in double quotes and escapes it, so the page receives
        // it as a JavaScript string literal.
        return "var element = document.getElementById('Email').value=" + JSONObject.quote(email) + ";" + "var elements = document.getElementById('next').click();"
    }

    interface AuthListener {
        fun onAccessToken(accessToken: String)
    }
}
