/*
 * A GridLayoutManager whose vertical scrolling is gated by a private flag.
 */
package com.alvato.support.core.widget.recyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager

class CustomGridLayoutManager : GridLayoutManager {
    private var verticalScrollEnabled: Boolean = false

    constructor(context: Context, spanCount: Int) : super(context, spanCount)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun canScrollVertically(): Boolean {
        // The flag starts false and nothing here sets it, so vertical scrolling stays off whatever
        // the superclass allows.
        return verticalScrollEnabled && super.canScrollVertically()
    }
}
