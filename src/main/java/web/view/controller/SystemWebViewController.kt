/*
 * The concrete controller: its web view comes from ActivityWebViews, and the base class supplies
 * all behavior.
 */
package web.view.controller

import android.view.View
import android.webkit.WebView
import app.ui.base.BaseActivity
import app.util.ActivityWebViews

/** Shows a page in the system WebView, with no URL handling of its own. */
class SystemWebViewController(act: BaseActivity) : BaseWebViewController(act) {

    override fun createWebView(): WebView? = ActivityWebViews.create(getActivity())

    /** The view the screen adds to its layout. */
    fun getContainer(): View = contentView
}
