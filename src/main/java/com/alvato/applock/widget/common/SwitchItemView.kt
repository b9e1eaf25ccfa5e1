/*
 * A list row inflated from view_switch_item with an icon, a title, a switch and an optional top
 * divider. The constructor applies the XML attributes, and afterwards callers may change the title
 * and the switch's checked state.
 */
package com.alvato.applock.widget.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R

class SwitchItemView : BaseFrameLayout {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : super(context, attrs, defStyle) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SwitchItemView, defStyle, 0)
        // Uses the same raw indices as the simple row, 1 for the icon and 0 for the top-divider
        // flag, which defaults to hidden.
        val icon = a.getDrawable(1)
        val title = a.getString(R.styleable.SwitchItemView_stitv_title) ?: ""
        val showTopDivider = a.getBoolean(0, false)
        a.recycle()

        // Inflation comes first so the id lookups below resolve.
        inflateLayout()
        findViewById<ImageView>(R.id.ivIcon).setImageDrawable(icon)
        findViewById<TextView>(R.id.txvName).text = title
        findViewById<View>(R.id.divTop).visibility = if (showTopDivider) View.VISIBLE else View.GONE
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_switch_item, this, true)
    }

    fun setTitle(text: String) {
        findViewById<TextView>(R.id.txvName).text = text
    }

    fun setSwitchChecked(isChecked: Boolean) {
        findViewById<SwitchCompat>(R.id.stcSwitch).isChecked = isChecked
    }
}
