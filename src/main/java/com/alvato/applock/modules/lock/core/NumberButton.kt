/*
 * Draws one digit glyph cut from a shared sprite bitmap, centered on top of the button's normal
 * drawing. The owner sets number and bitmap, and assigning bitmap triggers a redraw. onDraw treats
 * the bitmap as a strip of 12 equal-width cells and copies cell number. setTintColor recolors the
 * glyph through the paint's color filter, with white meaning no filter.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageButton
import com.alvato.applock.R
import com.alvato.support.core.exts.getDrawableOfAttr
import com.alvato.support.core.exts.setBackgroundCompat

class NumberButton : AppCompatImageButton {
    var number: Int = 0
    var bitmap: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val srcRect = Rect()
    private val dstRect = Rect()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyBackground(context)
    }

    private fun applyBackground(context: Context) {
        setBackgroundCompat(context.getDrawableOfAttr(R.attr.selectableItemBackground))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = bitmap ?: return
        // Example: a 1200-pixel-wide bitmap gives 100-pixel cells, so number 3 copies x from 300
        // to 400 at full bitmap height.
        val columns = 12
        val width = bitmap.width / columns
        srcRect.left = number * width
        srcRect.top = 0
        srcRect.right = srcRect.left + width
        srcRect.bottom = bitmap.height

        val centerX = this.width / 2
        val centerY = this.height / 2
        // Half the cell size on each side of the center makes the destination exactly one cell
        // big, so the glyph is drawn unscaled and centered; odd sizes lose a pixel to integer
        // truncation.
        val marginRatio = 0.5F
        val xMargin = (width * marginRatio).toInt()
        val yMargin = ((bitmap.height) * marginRatio).toInt()
        dstRect.left = centerX - xMargin
        dstRect.top = centerY - yMargin
        dstRect.right = centerX + xMargin
        dstRect.bottom = centerY + yMargin
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
    }

    fun setTintColor(@ColorInt color: Int) {
        if (color == Color.WHITE) {
            paint.colorFilter = null
        } else {
            // SRC_ATOP paints the color only where the glyph is opaque, keeping its shape and
            // alpha.
            paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        invalidate()
    }
}
