/*
 * Base layout that holds one optional click callback, which subclasses fire from their own click
 * handlers. The setter replaces the callback, and passing null turns those clicks into no-ops.
 */
package com.alvato.applock.ui.clean.view

import android.content.Context
import android.util.AttributeSet
import app.ui.deferredview.BaseFrameLayout

abstract class BlockClickView(context: Context, attrs: AttributeSet) : BaseFrameLayout(context, attrs) {
    protected var blockClickContent: (() -> Unit)? = null

    init {
        initView(context)
    }

    fun setBlockClickListener(block: (() -> Unit)?) {
        this.blockClickContent = block
    }

    private fun initView(ctx: Context) {

    }
}
