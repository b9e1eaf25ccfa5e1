/*
 * A toolbar that can paint a small warning-colored dot over its content. setActiveDot stores the
 * flag and invalidates the view. dispatchDraw then draws the dot after the children, so it sits on
 * top of them.
 */
package com.alvato.applock.ui.main.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getPixelSize

class MainToolbar : Toolbar {

    /**
     * Created lazily; its color is set once from commColorWarning in the constructor.
     */
    private val paint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG) }
    private val hotSize: Int by lazy { context.getPixelSize(R.dimen.viewEdge8dp) }
    private val offsetX: Int by lazy { context.getPixelSize(R.dimen.viewEdge46dp) }
    private val offsetY: Int by lazy { context.getPixelSize(R.dimen.viewEdge14dp) }

    private var activeDot: Boolean = false

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        setupPaint(context)
    }

    private fun setupPaint(ctx: Context) {
        paint.apply {
            color = ctx.getColorCompat(R.color.commColorWarning)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The children are drawn first, so the dot is painted over them rather than hidden
        // underneath.
        super.dispatchDraw(canvas)

        if (!activeDot) return

        // The dot's bounding box has its right edge at offsetX and its top at offsetY. For
        // example, with sizes of 46, 14 and 8 px, the center is (42, 18) and the radius is 4.
        canvas.drawCircle(offsetX - hotSize * 0.5f, offsetY + hotSize * 0.5f, hotSize * 0.5f, paint)
    }

    fun setActiveDot(isActive: Boolean) {
        activeDot = isActive
        // Forces a redraw so the dot appears or disappears right away.
        invalidate()
    }
}
