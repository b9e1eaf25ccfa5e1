/*
 * TextView helpers that set or clear compound drawables and toggle the paint's fake-bold flag.
 */
package com.alvato.support.core.exts

import android.widget.TextView
import androidx.annotation.DrawableRes

fun TextView.clearAllDrawable() {
    this.setCompoundDrawables(null, null, null, null)
}

fun TextView.setFakeBoldText(boolean: Boolean) {
    this.paint.isFakeBoldText = boolean
}

fun TextView.setRightDrawable(@DrawableRes resId: Int) {
    val drawable = context.getDrawableSafe(resId)
    if (drawable == null) {
        setCompoundDrawables(null, null, null, null)
    } else {
        // setCompoundDrawables draws nothing without bounds, so the intrinsic size is set first; a
        // null drawable clears all four sides.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        setCompoundDrawables(null, null, drawable, null)
    }
}
