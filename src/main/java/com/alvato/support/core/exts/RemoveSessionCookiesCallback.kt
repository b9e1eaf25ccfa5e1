/*
 * Callback for removeSessionCookies that ignores whether any cookies were removed.
 */
package com.alvato.support.core.exts

import android.webkit.ValueCallback

internal object RemoveSessionCookiesCallback : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) { }

}
