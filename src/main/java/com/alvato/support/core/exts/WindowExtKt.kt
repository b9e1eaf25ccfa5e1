/*
 * Sets or clears the given bits in a window's layout flags, then reassigns attributes so the
 * window applies the change.
 */
package com.alvato.support.core.exts

import android.view.Window

fun Window.setWindowFlags(
        flags_bit: Int,
        on: Boolean
) {
    attributes.apply {
        flags = if (on) {
            (flags or flags_bit)
        } else {
            (flags and flags_bit.inv())
        }

        this@setWindowFlags.attributes = this
    }
}
