/*
 * View helpers: detach from the parent, run code once layout happens, change size, margins,
 * padding and background, and get a context through obtainKeepContext. In setFrame and setMargin,
 * -1 means "leave unchanged". Because MATCH_PARENT is also -1, setFrame cannot set a dimension to
 * MATCH_PARENT.
 */
package com.alvato.support.core.exts

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat

fun View.removeFromSuperview() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * 当view渲染完成之后执行
 */
fun View.doOnGlobalLayout(block: () -> Unit) {
    // The listener removes itself on its first callback, so block runs once, on the next global
    // layout pass.
    val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                @Suppress("DEPRECATION")
                getViewTreeObserver().removeGlobalOnLayoutListener(this)
            } else {
                getViewTreeObserver().removeOnGlobalLayoutListener(this)
            }
            block()
        }
    }
    viewTreeObserver.addOnGlobalLayoutListener(listener)
}

/**
 * View显示后才执行
 */
fun View.doOnShown(block: () -> Unit) {
    // A view that already has a nonzero size runs block at once. Otherwise it waits for the next
    // layout pass, where the size may still be zero.
    if (width > 0 && height > 0) {
        block()
    } else {
        doOnGlobalLayout {
            block()
        }
    }
}

fun View.setFrame(
        width: Int = -1,
        height: Int = -1
) {
    // layoutParams must already exist. Assigning them back makes the view request a new layout.
    val params = this.layoutParams
    if (width != -1) {
        params.width = width
    }
    if (height != -1) {
        params.height = height
    }
    this.layoutParams = params
}

fun View.setMargin(
        leftMargin: Int = -1,
        topMargin: Int = -1,
        rightMargin: Int = -1,
        bottomMargin: Int = -1
) {
    val params = this.layoutParams
    // Views whose params do not support margins are left unchanged.
    if (params is ViewGroup.MarginLayoutParams) {
        if (leftMargin != -1) {
            params.leftMargin = leftMargin
        }
        if (topMargin != -1) {
            params.topMargin = topMargin
        }
        if (rightMargin != -1) {
            params.rightMargin = rightMargin
        }
        if (bottomMargin != -1) {
            params.bottomMargin = bottomMargin
        }
        this.layoutParams = params
    }
}

/**
 * Defaults are the current padding values, so only the named sides change. For example,
 * setPaddingFast(top = 8) keeps left, right and bottom.
 */
fun View.setPaddingFast(
        left: Int = this.paddingLeft,
        top: Int = this.paddingTop,
        right: Int = this.paddingRight,
        bottom: Int = this.paddingBottom
) {
    this.setPadding(left, top, right, bottom)
}

fun View.setBackgroundCompat(drawable: Drawable?) {
    ViewCompat.setBackground(this, drawable)
}

fun View.setBackgroundColorFilter(@ColorInt color: Int, mode: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP) {
    // -1 is the skip value. It equals opaque white (0xFFFFFFFF), so white cannot be applied. A
    // background drawable must be present.
    if (color != -1) {
        background.colorFilter = PorterDuffColorFilter(color, mode)
    }
}

val View.keepContext: Context
    get() {
        return context.obtainKeepContext()
    }

val View.safeContext: Context get() = keepContext
