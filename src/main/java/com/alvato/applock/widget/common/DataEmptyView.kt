/*
 * An empty-state panel that inflates view_data_empty into itself and fills its icon, title and
 * description once, in init, from styled attributes. Only the title can change afterwards, through
 * setTitle. The description has a fallback; the icon and title do not.
 */
package com.alvato.applock.widget.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.alvato.applock.R.styleable as Styleables
import com.alvato.applock.R.id as ViewIds
import app.ui.deferredview.BaseFrameLayout

class DataEmptyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyle: Int = 0
) : BaseFrameLayout(context, attrs, defStyle) {

    init {
        val array = context.obtainStyledAttributes(attrs, Styleables.DataEmptyView, defStyle, 0)
        // index 1: icon, index 2: title, index 0: description
        val icon = array.getDrawable(1)
        // If an attribute is missing it becomes an empty string. The title then shows blank, and
        // the description uses the default below.
        val title = array.getString(2) ?: ""
        val message = array.getString(0) ?: ""
        array.recycle()
        LayoutInflater.from(context).inflate(com.alvato.applock.R.layout.view_data_empty, this, true)
        // A missing icon attribute gives a null drawable, which leaves the ImageView with no
        // image.
        findViewById<ImageView>(ViewIds.imvEmptyIcon).setImageDrawable(icon)
        findViewById<TextView>(ViewIds.imvEmptyTitle).apply {
            this.text = title
        }
        findViewById<TextView>(ViewIds.txvEmptyDesc).apply {
            // Uses the description attribute, else fills vault_empty_desc with the app name as its format argument.
            this.text = message.ifEmpty { context.getString(com.alvato.applock.R.string.vault_empty_desc, context.getString(com.alvato.applock.R.string.app_name)) }
        }
    }

    /**
     * Looks up the title view on every call and replaces only its text.
     */
    fun setTitle(text: String) {
        findViewById<TextView>(ViewIds.imvEmptyTitle).apply {
            this.text = text
        }
    }
}
