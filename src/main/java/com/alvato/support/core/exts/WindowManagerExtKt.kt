package com.alvato.support.core.exts

import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager

/**
 * Adds [view] without throwing. Without overlay permission, or when the first attempt fails,
 * the view is added as a toast window instead. Returns true only for a normal add.
 */
fun WindowManager.addViewSafe(view: View, params: WindowManager.LayoutParams): Boolean {
    // Any failure in this branch, with or without permission, falls through to the toast-window
    // retry below. The result is then false even if that retry succeeds.
    return try {
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.canDrawOverlays(view.context)) {
                addView(view, params)
                true
            } else {
                params.type = WindowManager.LayoutParams.TYPE_TOAST
                addView(view, params)
                false
            }
        } else {
            addView(view, params)
            true
        }
    } catch (e: Throwable) {
        // A failed retry is swallowed, so false means either a toast-window add or no add at all.
        try {
            params.type = WindowManager.LayoutParams.TYPE_TOAST
            addView(view, params)
        } catch (e: Throwable) {
        }

        false
    }
}

fun WindowManager.getDisplayCompat(): Point {
    val displaySize = Point()
    // From API 17 the full physical size is reported, system bars included. Below that, only the
    // area available to the app is reported.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
        defaultDisplay.getRealSize(displaySize)
    } else {
        defaultDisplay.getSize(displaySize)
    }
    return displaySize
}
