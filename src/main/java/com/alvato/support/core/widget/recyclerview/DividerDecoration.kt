/*
 * Item decoration that reserves gaps between RecyclerView items in getItemOffsets and paints them
 * in onDraw, first as a white background rectangle and then as a divider rectangle. Vertical lists
 * draw the strip under each child and horizontal lists draw it to the child's right.
 * drawLastDivider decides whether the first or last item gets extra space or none. The settings
 * are chained setters that return this.
 */
package com.alvato.support.core.widget.recyclerview

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

class DividerDecoration : EdgeItemDecoration() {
    /**
     * orientation, dividerOffset and drawLastDivider are private and have no setters, so they keep
     * these defaults: vertical, 0 and false.
     */
    private var orientation: Int = LinearLayout.VERTICAL
    private var dividerSize: Int = 0
    private var dividerOffset: Int = 0
    private var drawLastDivider: Boolean = false

    private val dividerPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.isAntiAlias = true
        this.style = Paint.Style.FILL
    }
    private val backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.isAntiAlias = true
        this.style = Paint.Style.FILL
        this.color = Color.WHITE
    }

    fun setDividerColor(@ColorInt color: Int): DividerDecoration {
        dividerPaint.color = color
        return this
    }

    fun setDividerSize(size: Int): DividerDecoration {
        // dividerSize is both the reserved gap in pixels and the thickness of the drawn strip.
        dividerSize = size
        dividerPaint.strokeWidth = size.toFloat()
        backgroundPaint.strokeWidth = size.toFloat()
        return this
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        if (orientation == LinearLayout.VERTICAL) {
            if (drawLastDivider) {
                // With the last divider enabled, every item reserves space below it, and the first
                // item also reserves space above.
                if (isFirstItem(parent, view)) {
                    outRect.set(0, dividerSize, 0, dividerSize)
                } else {
                    outRect.set(0, 0, 0, dividerSize)
                }
            } else {
                // Without the last divider, each item after the first reserves the gap above it.
                // With dividerSize 2 and three items, items 1 and 2 get a top of 2, which
                // drawVertical fills from the bottoms of items 0 and 1.
                if (isFirstItem(parent, view)) {
                    outRect.set(0, 0,0, 0)
                } else {
                    outRect.set(0, dividerSize, 0, 0)
                }
            }
        } else {
            // For horizontal lists with drawLastDivider, every item reserves a left gap and the
            // last one also reserves a right gap; otherwise every item except the last reserves a
            // right gap.
            if (drawLastDivider) {
                if (isLastItem(parent, view)) {
                    outRect.set(dividerSize, 0 ,dividerSize, 0)
                } else {
                    outRect.set(dividerSize, 0,0, 0)
                }
            } else {
                if (isLastItem(parent, view)) {
                    outRect.set(0, 0, 0, 0)
                } else {
                    outRect.set(0, 0,dividerSize, 0)
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        if (orientation == LinearLayout.VERTICAL) {
            drawVertical(canvas, parent)
        } else {
            drawHorizontal(canvas, parent)
        }
    }

    private fun drawHorizontal(canvas: Canvas, parent: RecyclerView) {
        val top = parent.paddingTop
        val bottom = parent.measuredHeight - parent.paddingBottom
        val childSize = parent.childCount
        for (i in 0 until childSize) {
            val child = parent.getChildAt(i) ?: continue
            val layoutParams = child.layoutParams as RecyclerView.LayoutParams
            // The strip starts at the child's right margin edge and spans the padded height;
            // unlike drawVertical, no child is skipped.
            val left = child.right + layoutParams.rightMargin
            val right = left + dividerSize
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), backgroundPaint)
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), dividerPaint)
        }
    }

    private fun drawVertical(canvas: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft
        val right = parent.measuredWidth - parent.paddingRight
        val childSize = parent.childCount
        for (i in 0 until childSize) {
            val child = parent.getChildAt(i) ?: continue
            // Without the last divider, the strip under the last item is skipped, which matches
            // the zero space it was given below.
            if (!drawLastDivider && isLastItem(parent, child)) {
                continue
            }
            val layoutParams = child.layoutParams as RecyclerView.LayoutParams
            val top = child.bottom + layoutParams.bottomMargin
            val bottom = top + dividerSize
            // The background covers the full padded width, and the divider then starts
            // dividerOffset pixels in, so the indent shows white.
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), backgroundPaint)
            canvas.drawRect(
                (left + dividerOffset).toFloat(),
                top.toFloat(), right.toFloat(), bottom.toFloat(), dividerPaint)
        }
    }
}
