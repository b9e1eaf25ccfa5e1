/*
 * Shows a view as a focusable dropdown below an anchor that closes on outside touches. The window
 * is as wide as the helper's maximum popup width and as tall as the view's measured height, and
 * dismiss closes only the most recently shown window.
 */
package ui.popup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.PopupWindow
import app.util.PopupLayoutHelper
import com.blankj.utilcode.util.ScreenUtils
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getPixelSize

class DropdownPopup(ctx: Context) : BasePopup(ctx) {
    private var window: PopupWindow? = null

    override fun show(anchor: View, view: View) {
        val anchorHeight = getContext().getPixelSize(R.dimen.toolbarHeightStd)
        val offsetY = getContext().getPixelSize(R.dimen.viewEdge8dp)
        val parentWidth = ScreenUtils.getScreenWidth()
        val width = PopupLayoutHelper.getPopupMaxWidth()
        // Right-align the popup and pull it up so it slightly overlaps the toolbar
        val offsetX = parentWidth - width
        // For example, a 56px toolbar height and an 8px edge shift the window up by 48px from the
        // anchor's bottom.
        val height = anchorHeight - offsetY

        // The view must be measured before the window is created, because measuredHeight sets the
        // window height.
        PopupLayoutHelper.measureAndLayout(view)
        window = PopupWindow(view, width, view.measuredHeight)
        window?.run { setBackgroundDrawable(ColorDrawable(getContext().getColorCompat(R.color.transparent))) }
        window?.animationStyle = R.style.popup_window_anim
        window?.isOutsideTouchable = true
        window?.isFocusable = true
        window?.update()
        window?.showAsDropDown(anchor, offsetX, -height)
    }

    fun dismiss() {
        window?.dismiss()
    }
}
