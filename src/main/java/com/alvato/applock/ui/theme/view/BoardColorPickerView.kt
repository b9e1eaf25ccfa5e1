/*
 * Draws one row of square color swatches, one per color from LockColorCycle, across the full width
 * of the view. The selected swatch gets a tinted check mark, and a slider bitmap in its color is
 * drawn below it. onMeasure splits the width into equal cells and derives the view's height.
 * drawAfterChildren and the touch handling both depend on that cell width. Touches map the
 * finger's x to a cell index, which updates selectIndex and notifies the listener only when the
 * index changes.
 */
package com.alvato.applock.ui.theme.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.annotation.ColorInt
import com.alvato.applock.R
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.isIndexOut
import kotlin.math.floor

class BoardColorPickerView(context: Context, attrs: AttributeSet): app.ui.deferredview.BaseView(context, attrs) {
    interface OnColorSelectListener {
        fun onColorSelected(index: Int)
    }

    /**
     * The setter redraws but does not call the listener. Only touches do.
     */
    var selectIndex: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    var listener: OnColorSelectListener? = null

    private val rect by lazy { RectF() }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val selectBitmap: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.icon_themecolor_select) }
    private val sliderBitmap: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.icon_themecolor_slider) }
    private val colorFilter1: ColorFilter by lazy { PorterDuffColorFilter(Color.parseColor("#49568E"), PorterDuff.Mode.SRC_ATOP) }
    private val colorFilter2: ColorFilter by lazy { PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP) }
    private val colors: ArrayList<Int> by lazy { app.prompt.LockColorCycle.getColors(context) }
    private val spacing: Int by lazy { context.getPixelSize(R.dimen.viewEdge5dp) }
    /**
     * Stays 0 until onMeasure, and drawing is skipped while it is 0.
     */
    private var cellWidth = 0f
    /**
     * Keeps the last known x between events.
     */
    private var touchX = 0f

    init {
        init(context)
    }

    private fun init(context: Context) {
    }

    override fun drawAfterChildren(canvas: Canvas) {
        super.drawAfterChildren(canvas)
        if (width == 0 || height == 0 || cellWidth == 0f) return

        colors.forEachIndexed { index, color ->
            rect.left = cellWidth * index
            rect.top = 0f
            rect.right = rect.left + cellWidth
            // Using cellWidth for the bottom as well makes each swatch a square.
            rect.bottom = cellWidth

            fillPaint.color = color
            fillPaint.style = Paint.Style.FILL

            canvas.drawRect(rect, fillPaint)

            if (index == selectIndex) {
                var left = rect.centerX() - selectBitmap.width * 0.5f
                var top = rect.centerY() - selectBitmap.height * 0.5f
                // SRC_ATOP keeps the bitmap's shape and replaces its color, so the check mark is
                // #49568E on the first swatch and white on all others.
                when (index) {
                    0 -> {
                        bitmapPaint.colorFilter = colorFilter1
                    }
                    else -> {
                        bitmapPaint.colorFilter = colorFilter2
                    }
                }
                canvas.drawBitmap(selectBitmap, left, top, bitmapPaint)

                left = rect.centerX() - sliderBitmap.width * 0.5f
                // The slider is centered under the swatch, one cell height plus spacing below the
                // swatch's center line.
                top = rect.centerY() - sliderBitmap.height * 0.5f + cellWidth + spacing
                bitmapPaint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                canvas.drawBitmap(sliderBitmap, left, top, bitmapPaint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only move and up update the position; other actions reuse the last one
        when (event.action) {
            MotionEvent.ACTION_MOVE -> { touchX = event.x }
            MotionEvent.ACTION_UP -> { touchX = event.x }
        }

        // floor keeps negative positions negative. With cellWidth 100, touchX 250 gives 2, while
        // touchX -30 gives -1 rather than 0.
        val index = floor((touchX / cellWidth).toDouble()).toInt()
        if (this.selectIndex != index) {
            this.selectIndex = index
            // The index is passed on unchecked, so it can be -1 or colors.size after a drag past
            // either end.
            listener?.onColorSelected(index)
        }

        // super is never called, so children and onTouchEvent do not receive events from here.
        return true
    }

    @ColorInt
    fun getColorAt(index: Int): Int {
        // Out-of-range indexes, such as those from dragging past the row, fall back to transparent,
        // which no swatch is.
        if (colors.isIndexOut(index)) return Color.TRANSPARENT

        return colors[index]
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measureWidth = MeasureSpec.getSize(widthMeasureSpec)

        // For example, a width of 1080 with 8 colors gives cells 135 wide.
        cellWidth = measureWidth * 1f / colors.size

        // The height comes from the width alone. For example, cellWidth 135, a slider 40 high and
        // spacing 15 give a height of 190.
        val measureHeight = (cellWidth + sliderBitmap.height).toInt() + spacing

        setMeasuredDimension(measureWidth, measureHeight)
    }
}
