/*
 * Computes popup widths from the screen size, and forces a detached view through measure and
 * layout so that its size is known before it is shown.
 */
package app.util

import android.view.View
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import kotlin.math.ceil

/**
 *  弹出视图的帮助类
 */
object PopupLayoutHelper {

    fun getPopupWidth(): Int {
        val margin = ConvertUtils.dp2px(16f)
        // 取屏幕宽高中较小的一边
        val screenWidth = Math.min(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())

        val screenDensity = ScreenUtils.getScreenDensity()

        var width = screenWidth - margin * 2

        // Converts the shorter side to dp, rounded up. For example, 1080 px at density 3.0 is 360
        // dp, which is below 381, so width stays 1080 − 2×48 = 984 px. From 381 to 500 dp the
        // width is a fixed 350 dp, and above 500 dp it is 70% of the side minus the margins.
        val dpScreenWidth = ceil(screenWidth.toDouble() / screenDensity).toInt()
        if (381 <= dpScreenWidth && 500 >= dpScreenWidth) {
            width = ConvertUtils.dp2px(350f)
        } else if (dpScreenWidth > 500) {
            width = ceil(width * 0.7).toInt()
        }

        return width
    }

    /**
     * 获取popup window最大宽度，弹出层内容可以用于设置弹出层子控件的最大宽度
     */
    fun getPopupMaxWidth(): Int {
        val screenWidth = ScreenUtils.getScreenWidth()
        val standardMaxWidth = ConvertUtils.dp2px(320f)
        val minWidth = ConvertUtils.dp2px(120f)

        // Uses 65% of the full screen width, not the shorter side, clamped to at least 120 dp and
        // at most 320 dp. For example, 1080 px at density 3 gives 702 px, which lies between 360
        // and 960, so it is returned as is.
        val maxWidth = (screenWidth * 0.65f).toInt()

        return when {
            maxWidth <= minWidth -> minWidth
            else -> Math.min(maxWidth, standardMaxWidth)
        }
    }

    fun measureAndLayout(layout: View) {
        // A view that already has a valid layout is left untouched.
        if (layout.isLayoutRequested) {
            val params = layout.layoutParams
            val widthSpec: Int
            val heightSpec: Int
            if (params != null) {
                widthSpec = specFor(params.width)
                heightSpec = specFor(params.height)
            } else {
                widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            }

            layout.measure(widthSpec, heightSpec)
            // Laying the view out at the origin makes measuredWidth, measuredHeight and child
            // positions usable without a parent.
            layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
        }
    }

    /**
     * A non-negative size is taken as exact pixels. MATCH_PARENT (−1) and WRAP_CONTENT (−2) are
     * negative, so they become UNSPECIFIED and the view picks its own size.
     */
    private fun specFor(size: Int): Int =
        if (size >= 0) View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

}
