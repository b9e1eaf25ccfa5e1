/*
 * A sign-in web view controller that supplies no WebView, since createWebView returns null. Its
 * runBlock and clearState perform no action.
 */
package signin.webview

import android.webkit.WebView
import app.ui.base.BaseActivity
import web.view.controller.BaseWebViewController

class SignInWebPage(act: BaseActivity, saveAccount: String) : BaseWebViewController(act) {

    fun runBlock(block: () -> Unit) {
    }

    fun clearState() {

    }

    override fun createWebView(): WebView? {
        return null
    }
}
