/*
 * Wipes a WebView's cookies, cache, history, form data, find matches and SSL choices, and runs
 * JavaScript, choosing the API for each step by SDK level.
 */
package com.alvato.support.core.exts

import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView

fun WebView.clearCacheSafe() {
    try {
        val cookieManager = CookieManager.getInstance()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, true)
            // On 21 and later, removal is asynchronous and the no-op callbacks discard its
            // results.
            cookieManager.removeAllCookies(RemoveAllCookiesCallback)
            cookieManager.removeSessionCookies(RemoveSessionCookiesCallback)
        } else {
            cookieManager.setAcceptCookie(true)
            cookieManager.removeAllCookie()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Persists the cookie store changes. Before 21, the same is done with
            // CookieSyncManager.sync.
            cookieManager.flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }

        // Passing true also deletes the disk cache, not only memory. A throw at any step skips the
        // remaining steps without any log.
        clearCache(true)
        clearHistory()
        clearFormData()
        clearMatches()
        clearSslPreferences()
    } catch (e: Throwable) {
    }
}

fun WebView.exeJavascriptCode(jsCode: String) {
    try {
        // API 19 and later use evaluateJavascript and discard the result. Earlier versions load
        // the code as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(jsCode, EvaluateJsCallback)
        } else {
            loadUrl("javascript:${jsCode}")
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

fun WebView.executeJavascript(jsCode: String) = exeJavascriptCode(jsCode)
