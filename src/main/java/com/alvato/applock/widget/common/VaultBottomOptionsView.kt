/*
 * A bottom action bar inflated from view_vault_bottom_options, with select-all, revert, download
 * and first and second function buttons. Each click forwards to a callback held in a nullable
 * field, so a tap before its setter has run does nothing. The select-all button keeps its own
 * toggle in selected, swaps its icon and reports the new value. setSelect changes that state and
 * icon without calling the callback.
 */
package com.alvato.applock.widget.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R

class VaultBottomOptionsView: BaseFrameLayout {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
    }

    private var firstClickListener: (() -> Unit)? = null
    private var secondClickListener: (() -> Unit)? = null
    private var selectChangeListener: ((Boolean) -> Unit)? = null
    private var revertClickListener: (() -> Unit)? = null
    private var downloadClickListener: (() -> Unit)? = null

    /**
     * Mirrors the select-all icon: true shows icon_fun_selectall, and false shows
     * icon_fun_unselectall.
     */
    private var selected: Boolean = false

    private fun initViews(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_vault_bottom_options, this, true)


        findViewById<ImageButton>(R.id.btnSelAll).setOnClickListener {
            // The state flips first, then the icon, then the listener runs; for example, a tap
            // from false shows the select-all icon and passes true.
            selected = !selected
            updateSelectIcon()
            selectChangeListener?.invoke(selected)
        }

        findViewById<ImageButton>(R.id.btnRevert).setOnClickListener {
            revertClickListener?.invoke()
        }

        findViewById<ImageButton>(R.id.btnFirstFun).setOnClickListener {
            firstClickListener?.invoke()
        }

        findViewById<ImageButton>(R.id.btnSecondFun).setOnClickListener {
            secondClickListener?.invoke()
        }

        findViewById<ImageButton>(R.id.btnDownload).setOnClickListener {
            downloadClickListener?.invoke()
        }
    }

    private fun updateSelectIcon() {
        if (selected) {
            findViewById<ImageButton>(R.id.btnSelAll).setImageResource(R.drawable.icon_fun_selectall)
        }
        else {
            findViewById<ImageButton>(R.id.btnSelAll).setImageResource(R.drawable.icon_fun_unselectall)
        }
    }

    // Download and revert are shown alternately
    fun setActionsVisible(visible: Boolean) {
        // Exactly one of download and revert is visible after each call: true shows download, and
        // false shows revert.
        findViewById<ImageButton>(R.id.btnDownload).visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<ImageButton>(R.id.btnRevert).visibility = if (visible) View.GONE else View.VISIBLE
    }

    fun setSelect(select: Boolean) {
        // Updates the state and icon without firing selectChangeListener, so setting it from
        // outside does not echo back to that callback.
        selected = select
        updateSelectIcon()
    }

    fun setFirstClickListener(block: () -> Unit) {
        // Each setter replaces any earlier callback, so only one listener per button is kept.
        this.firstClickListener = block
    }

    fun setSecondClickListener(block: () -> Unit) {
        this.secondClickListener = block
    }

    fun setSelectChangeListener(block: (Boolean) -> Unit) {
        this.selectChangeListener = block
    }

    fun setRevertClickListener(block: () -> Unit) {
        this.revertClickListener = block
    }

    fun setDownloadClickListener(block: () -> Unit) {
        this.downloadClickListener = block
    }
}
