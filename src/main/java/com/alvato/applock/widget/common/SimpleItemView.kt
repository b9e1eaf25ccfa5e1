/*
 * A list row inflated from view_simple_item that shows an icon, a title and an optional top
 * divider. The constructor reads all three from XML attributes, and afterwards only the title can
 * be changed.
 */
package com.alvato.applock.widget.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R

class SimpleItemView : BaseFrameLayout {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : super(context, attrs, defStyle) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SimpleItemView, defStyle, 0)
        // The icon and divider flag are read by raw styleable index, 1 and 0; a missing icon gives
        // null, which leaves the image view empty.
        val icon = a.getDrawable(1)
        val title = a.getString(R.styleable.SimpleItemView_spitv_title) ?: ""
        val showTopDivider = a.getBoolean(0, false)
        a.recycle()

        inflateLayout()
        findViewById<ImageView>(R.id.ivIcon).setImageDrawable(icon)
        findViewById<TextView>(R.id.txvName).text = title
        findViewById<View>(R.id.divTop).visibility = if (showTopDivider) View.VISIBLE else View.GONE
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_simple_item, this, true)
    }

    fun setTitle(text: String) {
        findViewById<TextView>(R.id.txvName).text = text
    }
}
