/*
 * A picker of three image buttons that stores one integer style and shows it by tinting the chosen
 * image with the select colour and the other two with the normal colour. A click on imgSM, imgSS
 * or imgSB sets style to 0, 1 or 2. It then calls the registered listener, but only when the value
 * actually changed. Setting style from code recolours the buttons and does not notify. Only the
 * two-argument constructor exists, so the view is built from layout XML.
 */
package com.alvato.applock.ui.vault.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat
import kotlinx.android.synthetic.main.view_style_picker.view.*

class StylePickerView : BaseFrameLayout {

    // Only one listener is held, so registering again replaces the previous one.
    private var styleChangeListener: ((style: Int) -> Unit)? = null
    // The setter recolours on every assignment, even when the value is unchanged, but never calls
    // the listener itself.
    var style: Int = 0
        set(value) {
            field = value
            updateColors()
        }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        setupView(context)
    }

    // Highlights the button of the current style and dims the others
    private fun updateColors() {
        // Any value other than 1 or 2 falls to the else branch and highlights imgSM, so style 0
        // and style 7 look the same.
        when(style) {
            1 -> {
                imgSS.setColorFilter(context.getColorCompat(R.color.imgSelect))
                imgSB.setColorFilter(context.getColorCompat(R.color.imgNormal))
                imgSM.setColorFilter(context.getColorCompat(R.color.imgNormal))
            }
            2 -> {
                imgSS.setColorFilter(context.getColorCompat(R.color.imgNormal))
                imgSB.setColorFilter(context.getColorCompat(R.color.imgSelect))
                imgSM.setColorFilter(context.getColorCompat(R.color.imgNormal))
            }
            else -> {
                imgSS.setColorFilter(context.getColorCompat(R.color.imgNormal))
                imgSB.setColorFilter(context.getColorCompat(R.color.imgNormal))
                imgSM.setColorFilter(context.getColorCompat(R.color.imgSelect))
            }
        }
    }

    private fun setupView(context: Context) {
        val inflater = LayoutInflater.from(context)
        // attachToRoot true adds the layout's children to this view, so the synthetic
        // imgSS/imgSB/imgSM lookups below only resolve after this call.
        inflater.inflate(R.layout.view_style_picker, this, true)

        // All three start with the normal tint even though style starts at 0, so imgSM isn't
        // highlighted until style is first assigned.
        imgSS.setColorFilter(context.getColorCompat(R.color.imgNormal))
        imgSB.setColorFilter(context.getColorCompat(R.color.imgNormal))
        imgSM.setColorFilter(context.getColorCompat(R.color.imgNormal))
        // The guard skips re-selecting the current style, so the listener fires only on a real
        // change.
        imgSM.setOnClickListener { _ ->
            if (style != 0) {
                style = 0
                styleChangeListener?.invoke(style)
            }
        }
        imgSS.setOnClickListener { _ ->
            if (style != 1) {
                style = 1
                styleChangeListener?.invoke(style)
            }
        }
        imgSB.setOnClickListener { _ ->
            if (style != 2) {
                style = 2
                styleChangeListener?.invoke(style)
            }
        }
    }

    fun setOnStyleChangeListener(block: (style: Int) -> Unit) {
        styleChangeListener = block
    }

}
