/*
 * Callback for removeAllCookies that ignores whether any cookies were removed.
 */
package com.alvato.support.core.exts

import android.webkit.ValueCallback

internal object RemoveAllCookiesCallback : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) { }

}
