/*
 * Shows one vault media category as a row: the layout is inflated once at construction, and each
 * bindQuota call overwrites the title (type name and count) and the description (formatted size).
 */
package com.alvato.applock.ui.cloud.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R
import com.alvato.applock.modules.vault.VaultItemInfo
import com.alvato.support.core.exts.getColorCompat

class GGMediaUsageView(context: Context, attrs: AttributeSet): BaseFrameLayout(context, attrs) {
    init {
        inflateLayout(context)
    }

    private fun inflateLayout(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_gg_media_usage, this, true)
    }

    fun bindQuota(quota: VaultItemInfo) {
        val text = "${quota.getTypeName(context)} | ${quota.getCount()}"
        // Only the separator is drawn in the secondary color
        val separatorIndex = text.indexOf("|")
        val spannable = SpannableString(text).apply {
            // For type name "Photos" and count 12 the text is "Photos | 12", the separator is at
            // index 7, and the exclusive span covers 7 to 8, so only that one character changes
            // color.
            setSpan(ForegroundColorSpan(context.getColorCompat(R.color.textColorSecondary)), separatorIndex, separatorIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        findViewById<TextView>(R.id.txvTitle).text = spannable
        findViewById<TextView>(R.id.txvDesc).text = quota.formatSize(context)
    }
}
