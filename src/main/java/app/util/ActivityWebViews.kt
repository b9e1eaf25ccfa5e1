package app.util

import android.content.Context
import android.webkit.WebView

object ActivityWebViews {

    /** A new WebView for the screen [ctx]; null without one. */
    fun create(ctx: Context?): WebView? = ctx?.let { WebView(it) }
}
