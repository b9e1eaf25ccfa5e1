/*
 * Builds a settings row from a layout with a logo, title, description, top divider and switch,
 * filled from XML attributes at construction. Setters change the same child views later, and the
 * description is hidden whenever its text is empty, both at construction and in setDesc.
 */
package com.alvato.applock.ui.secdoor.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import app.ui.deferredview.BaseFrameLayout

import com.alvato.applock.R

class SecdoorItemView(context: Context, attrs: AttributeSet, defStyle: Int): BaseFrameLayout(context, attrs, defStyle) {

    /**
     * The two-argument form, the one XML inflation uses, passes a defStyle of 0.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.SecdoorItemView, defStyle, 0)
        // index 2: logo drawable
        val logo = array.getDrawable(2)
        // A missing title or description becomes an empty string, so a row without sdtv_desc
        // starts with its description hidden.
        val title = array.getString(R.styleable.SecdoorItemView_sdtv_title) ?: ""
        val desc = array.getString(R.styleable.SecdoorItemView_sdtv_desc) ?: ""
        // index 1: whether the top divider is shown
        val hasDivider = array.getBoolean(1, false)
        // Every attribute is read before recycle because the TypedArray may not be used
        // afterwards.
        array.recycle()

        inflateLayout()

        val imvLogo = findViewById<ImageView>(R.id.imvLogo)
        imvLogo.setImageDrawable(logo)
        val tvTitle = findViewById<TextView>(R.id.txvTitle)
        tvTitle.text = title
        val tvDesc = findViewById<TextView>(R.id.txvDesc)
        tvDesc.text = desc
        val vwDivider = findViewById<View>(R.id.divTop)
        vwDivider.visibility = if (hasDivider) View.VISIBLE else View.GONE
        tvDesc.visibility = if (desc.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_secdoor_item, this, true)
    }

    fun setDesc(text: String) {
        val tvDesc = findViewById<TextView>(R.id.txvDesc)
        tvDesc.text = text
        tvDesc.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Passing null removes the current image.
     */
    fun setLogo(drawable: Drawable?) {
        val imvLogo = findViewById<ImageView>(R.id.imvLogo)
        imvLogo.setImageDrawable(drawable)
    }

    /**
     * This only sets the switch state; no listener is attached here.
     */
    fun setSwitchChecked(checked: Boolean) {
        val swcSwitch = findViewById<SwitchCompat>(R.id.stcSwitch)
        swcSwitch.isChecked = checked
    }

    /**
     * Unlike setDesc, this keeps the title visible even when the text is empty.
     */
    fun setTitle(text: String) {
        val tvTitle = findViewById<TextView>(R.id.txvTitle)
        tvTitle.text = text
    }
}
