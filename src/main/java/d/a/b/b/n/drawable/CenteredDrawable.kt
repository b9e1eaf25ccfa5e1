/*
 * Drawable that paints a background resource stretched over its bounds and an icon resource at its
 * intrinsic size in the center. Both resources are loaded lazily on first use. setBounds passes
 * new bounds to the background, while the icon's bounds are recomputed on every draw.
 */
package d.a.b.b.n.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import com.alvato.support.core.exts.getDrawableSafe

class CenteredDrawable(
    private val context: Context,
    @DrawableRes private val iconResId: Int,
    @DrawableRes private val backgroundResId: Int,
): Drawable() {
    private val iconDrawable by lazy {
        context.getDrawableSafe(iconResId)
    }
    private val backgroundDrawable by lazy {
        context.getDrawableSafe(backgroundResId)
    }
    override fun draw(canvas: Canvas) {
        // The background is drawn first so the icon lands on top of it.
        getBackgroundDrawable()?.draw(canvas)
        val startX = bounds.centerX().toFloat()
        val startY = bounds.centerY().toFloat()
        // The icon keeps its intrinsic size and is centered within the bounds
        getIconDrawable()?.let {
            val offsetX = it.intrinsicWidth * 0.5f
            val offsetY = it.intrinsicHeight * 0.5f
            val left = (startX - offsetX)
            val top = (startY - offsetY)
            // E.g. bounds from 0 to 100 and an icon 25 wide give left 50 - 12.5 = 37.5, truncated
            // to 37, and right 62, which keeps the full width of 25.
            it.setBounds(left.toInt(), top.toInt(), (left + it.intrinsicWidth).toInt(), (top + it.intrinsicHeight).toInt())
            it.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // Only the background takes the filter; the icon draws unfiltered.
        getBackgroundDrawable()?.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.OPAQUE

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        getBackgroundDrawable()?.setBounds(left, top, right, bottom)
    }

    @JvmName("backgroundDrawableOrNull")
    private fun getBackgroundDrawable(): Drawable? {
        return backgroundDrawable
    }

    @JvmName("iconDrawableOrNull")
    private fun getIconDrawable(): Drawable? {
        return iconDrawable
    }
}
