/*
 * Callback for evaluateJavascript that ignores the returned result.
 */
package com.alvato.support.core.exts

import android.webkit.ValueCallback

internal object EvaluateJsCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
    }

}
