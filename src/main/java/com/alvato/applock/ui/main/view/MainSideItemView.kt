/*
 * A side-menu row built from styled attributes for its icon, its name and whether it shows a
 * switch. The attributes are read once in the constructor before the row layout is inflated into
 * this view. The setters only change the dot and switch state afterwards.
 */
package com.alvato.applock.ui.main.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import com.alvato.applock.R
import com.alvato.applock.widget.common.AlertTextView
import app.ui.deferredview.BaseFrameLayout

class MainSideItemView : BaseFrameLayout {

    constructor(context: Context, attrs: AttributeSet): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        // Attributes come from both the XML attrs and the defStyle passed by the two-argument
        // constructor, which is 0.
        val a = context.obtainStyledAttributes(attrs, R.styleable.MainSideItemView, defStyle, 0)

        // Indices into R.styleable.MainSideItemView: 1 = icon, 0 = shows the switch
        val icon = a.getDrawable(1)
        // A missing name becomes an empty label rather than null.
        val name = a.getString(R.styleable.MainSideItemView_msiv_name) ?: ""

        // Defaults to false, so the switch stays hidden unless the attribute is set.
        val isSwitchItem = a.getBoolean(0, false)

        // Called after all reads, because the TypedArray must not be used once recycled.
        a.recycle()
        LayoutInflater.from(context).inflate(R.layout.view_main_side_item, this, true)

        findViewById<ImageView>(R.id.ivIcon).setImageDrawable(icon)
        findViewById<AlertTextView>(R.id.txvItemName).text = name
        findViewById<SwitchCompat>(R.id.stcSwitch).visibility = if (isSwitchItem) VISIBLE else GONE
    }

    fun setActiveDot(isActive: Boolean) {
        findViewById<AlertTextView>(R.id.txvItemName).setActiveDot(isActive)
    }

    /**
     * Changes only the checked state; whether the switch is visible is fixed in the constructor.
     */
    fun setSwitchChecked(isChecked: Boolean) {
        findViewById<SwitchCompat>(R.id.stcSwitch).apply {
            setChecked(isChecked)
        }
    }
}
