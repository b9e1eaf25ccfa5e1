/*
 * Shows a memory-boost card with the device's used memory both as a progress fraction and as
 * formatted used/total text. refreshMemory must be called to fill them, and the boost button
 * forwards taps to the inherited blockClickContent callback.
 */
package com.alvato.applock.ui.clean.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.LayoutInflater
import app.util.MemoryInfoHelper
import com.alvato.applock.R
import com.alvato.support.core.exts.getTotalMem
import kotlinx.android.synthetic.main.view_clean_kind_boost.view.*
import kotlin.math.absoluteValue

class CLKindBoostView : BlockClickView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    private fun initView(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_clean_kind_boost, this, true)

        setupClick()
    }

    private fun setupClick() {
        txvBoostNow.setOnClickListener {
            blockClickContent?.invoke()
        }
    }

    @SuppressLint("SetTextI18n")
    fun refreshMemory() {
        // If no memory info is returned, the block is skipped and the card keeps its previous
        // values.
        MemoryInfoHelper.getMemoryInfo(context)?.apply {
            val totalMem = getTotalMem()
            // Used memory is total minus available, and absoluteValue keeps it non-negative. With
            // 8 GiB total and 3 GiB available, used is 5 GiB and the progress is 0.625.
            val usedMem = (totalMem - availMem).absoluteValue

            cpbProgress.setProgressValue(usedMem / totalMem.toFloat())
            txvDesc.text = Formatter.formatFileSize(context, usedMem) + "/" + Formatter.formatFileSize(context, totalMem)
        }
    }
}
