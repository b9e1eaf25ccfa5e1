/*
 * A bottom bar with a select button and a more button, inflated from view_gallery_bottom_options.
 * Tapping select flips the local selected flag, swaps the icon between select-all and
 * unselect-all, and passes the new value to onSelectChanged. setSelect sets the flag and icon
 * without calling that listener. Tapping more only forwards to onMoreClick.
 */
package com.alvato.applock.widget.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import com.alvato.applock.R.id as ViewIds
import app.ui.deferredview.BaseFrameLayout

class GalleryBottomOptionsView(context: Context, attrs: AttributeSet) : BaseFrameLayout(context, attrs) {

    private var selected: Boolean = false
    /**
     * Both listeners stay null until they are registered. Until then taps still toggle the flag
     * and icon, but nothing is notified.
     */
    private var onMoreClick: (() -> Unit)? = null
    private var onSelectChanged: ((Boolean) -> Unit)? = null

    init {
        initView(context)
    }

    private fun updateIcon() {
        if (selected) {
            findViewById<ImageButton>(ViewIds.btnSelect).setImageResource(com.alvato.applock.R.drawable.icon_fun_selectall)
        } else {
            findViewById<ImageButton>(ViewIds.btnSelect).setImageResource(com.alvato.applock.R.drawable.icon_fun_unselectall)
        }
    }

    private fun initView(ctx: Context) {

        LayoutInflater.from(ctx).inflate(com.alvato.applock.R.layout.view_gallery_bottom_options, this, true)

        // The order is: flip the flag, update the icon, then notify. The listener therefore
        // receives the value that is already shown.
        findViewById<ImageButton>(ViewIds.btnSelect).setOnClickListener {
            selected = !selected
            updateIcon()
            onSelectChanged?.invoke(selected)
        }

        findViewById<ImageButton>(ViewIds.btnMore).setOnClickListener {
            onMoreClick?.invoke()
        }
    }

    /**
     * Does not invoke onSelectChanged.
     */
    fun setSelect(select: Boolean) {
        selected = select
        updateIcon()
    }

    fun setOnMoreClick(block: () -> Unit) {
        onMoreClick = block
    }

    fun setOnSelectChanged(block: (Boolean) -> Unit) {
        onSelectChanged = block
    }
}
