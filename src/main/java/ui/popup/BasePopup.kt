/*
 * inflate builds a parentless view from a layout, hands it to the subclass's show with the anchor,
 * then returns it.
 */
package ui.popup

import android.content.Context
import android.view.View
import androidx.annotation.LayoutRes

abstract class BasePopup(private val ctx: Context) {
    abstract fun show(anchor: View, view: View)

    fun getContext() = ctx

    open fun inflate(anchor: View, @LayoutRes layoutId: Int): View {
        val view = View.inflate(ctx, layoutId, null)
        show(anchor, view)
        return view
    }
}
