/*
 * A link span that, when clicked, hands its url property to callback. Both lateinit fields must be
 * assigned before a click, or reading them throws.
 */
package com.alvato.support.core.exts

import android.text.style.URLSpan
import android.view.View

class CallbackUrlSpan : URLSpan(null as String?) {
    lateinit var url: String
    lateinit var callback: (String) -> Unit

    override fun onClick(widget: View) {
        callback(url)
    }
}
