/*
 * An image button that shows a white fingerprint icon over the action-bar item background and
 * briefly tints itself to report a fingerprint result.
 */
package com.alvato.applock.modules.lock.api

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import app.ui.deferredview.BaseImageButton
import com.alvato.applock.R
import com.alvato.support.core.exts.getDrawableOfAttr
import com.alvato.support.core.exts.setBackgroundCompat

class FingerprintMenuButton : BaseImageButton {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    private fun init(ctx: Context) {
        this.setImageResource(R.drawable.icon_fingerprint_white)
        this.setBackgroundCompat(ctx.getDrawableOfAttr(R.attr.actionBarItemBackground))
    }

    /**
     * State 1 tints green, 2 tints red, and any other value, such as the 0 the menu views pass,
     * clears the tint; the delayed clear below is scheduled in every case.
     */
    fun setFingerprintState(state: Int) {
        when(state) {
            1 -> this.setColorFilter(Color.GREEN)
            2 -> this.setColorFilter(Color.RED)
            else -> this.clearColorFilter()
        }
        // Resets the tint after two seconds
        this.postDelayedReplacing(0x10, 2000L) {
            clearColorFilter()
        }
    }

}
