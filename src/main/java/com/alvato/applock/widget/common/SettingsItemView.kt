/*
 * A settings row inflated from view_settings_item. The constructor reads a title, a description
 * and switch and arrow flags from XML attributes, fills in the texts, and shows or hides the
 * description, switch and arrow to match. Later setters update the title, its active dot, the
 * description and the switch state, and each call looks its child up again by id.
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

class SettingsItemView : BaseFrameLayout {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : super(context, attrs, defStyle) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SettingsItemView, defStyle, 0)
        // A missing title or description becomes an empty string, and an empty description hides
        // its text view below.
        val title = a.getString(R.styleable.SettingsItemView_sitv_title) ?: ""
        val desc = a.getString(R.styleable.SettingsItemView_sitv_desc) ?: ""
        // Read by raw styleable index, 2 for the switch and 1 for the arrow, so both depend on the
        // attribute order in the SettingsItemView styleable; each defaults to hidden.
        val showSwitch = a.getBoolean(2, false)
        val showArrow = a.getBoolean(1, false)
        // Recycled only after every attribute has been copied into locals.
        a.recycle()

        // Must come before the findViewById calls, which would find no children without the
        // inflated layout.
        inflateLayout()
        findViewById<AlertTextView>(R.id.txvTitle).text = title
        findViewById<TextView>(R.id.txvDesc).text = desc
        findViewById<SwitchCompat>(R.id.stcSwitch).visibility = if (showSwitch) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.txvDesc).visibility = if (desc.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.imvArrow).visibility = if (showArrow) View.VISIBLE else View.GONE
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_settings_item, this, true)
    }

    fun setActiveDot(isActive: Boolean) {
        findViewById<AlertTextView>(R.id.txvTitle).setActiveDot(isActive)
    }

    fun setTitle(text: String) {
        findViewById<AlertTextView>(R.id.txvTitle).text = text
    }

    fun setDesc(text: String) {
        findViewById<TextView>(R.id.txvDesc).text = text
        // Same rule as the constructor: empty text hides the description, and any other text shows
        // it.
        findViewById<TextView>(R.id.txvDesc).visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    fun setSwitchChecked(isChecked: Boolean) {
        findViewById<SwitchCompat>(R.id.stcSwitch).isChecked = isChecked
    }

    fun isSwitchChecked(): Boolean {
        return findViewById<SwitchCompat>(R.id.stcSwitch).isChecked
    }
}
