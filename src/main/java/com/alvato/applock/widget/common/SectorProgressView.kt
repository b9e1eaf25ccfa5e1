/*
 * A round progress indicator drawn over the children. It draws a filled background disc, a ring in
 * the progress colour and a filled wedge from 12 o'clock whose angle follows progress. Setting
 * progress invalidates the view, which leads to drawAfterChildren redrawing. All sizes are
 * multiples of the divider_height_2 dimension. The paints and the RectF are created lazily once
 * and reused on each draw.
 */
package com.alvato.applock.widget.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.annotation.FloatRange
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorOfAttr

class SectorProgressView(context: Context, attrs: AttributeSet) : BaseFrameLayout(context, attrs) {
    /**
     * Percent: 50 gives a 180° wedge and 100 a full disc.
     */
    @FloatRange(from = 0.0, to = 100.0)
    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * The base unit: the ring sits this far inside the edge, and the wedge and the ring's stroke
     * use three times this value.
     */
    private val strokeWidth by lazy(DividerSizeProvider(this))
    private val bgPaint by lazy(BgPaintFactory(this))
    private val pgPaint by lazy(PgPaintFactory(this))
    private val rect by lazy(RectFFactory)

    init {
        init(context)
    }

    private class DividerSizeProvider(val view: SectorProgressView) : () -> Float {
        override fun invoke(): Float {
            return view.resources.getDimensionPixelSize(R.dimen.divider_height_2).toFloat()
        }
    }

    private class BgPaintFactory(val view: SectorProgressView) : () -> Paint {
        override fun invoke(): Paint {
            return Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = view.context.getColorOfAttr(R.attr.ngsColorSeparatorOpaque, 0)
                style = Paint.Style.FILL
            }
        }
    }

    private class PgPaintFactory(val view: SectorProgressView) : () -> Paint {
        override fun invoke(): Paint {
            return Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = view.context.getColorOfAttr(R.attr.colorOrderPrimary, 0)
                style = Paint.Style.FILL
                // When used as a ring stroke the line is three units thick.
                strokeWidth = view.strokeWidth * 3
            }
        }
    }

    private object RectFFactory : () -> RectF {
        override fun invoke(): RectF {
            return RectF()
        }
    }

    override fun drawAfterChildren(canvas: Canvas) {
        super.drawAfterChildren(canvas)

        // The radius uses only the width, so on a view that is not square the circle follows the
        // width.
        canvas.drawCircle(width * 0.5f, height * 0.5F, width * 0.5F - strokeWidth, bgPaint)

        // The style goes to STROKE for the ring and back to FILL, so the arc below is drawn as a
        // solid wedge.
        pgPaint.style = Paint.Style.STROKE
        canvas.drawCircle(width * 0.5f, height * 0.5F, width * 0.5F - strokeWidth, pgPaint)
        pgPaint.style = Paint.Style.FILL

        // With a 2 px unit, the inset is 6 px, so on a 100 px view the wedge bounds span 6 to 94.
        val strokeEdge = strokeWidth * 3

        rect.left = strokeEdge
        rect.top = strokeEdge
        rect.right = width - strokeEdge
        rect.bottom = height - strokeEdge

        // For example, progress 25 gives 25 × 0.01 × 360 = 90°.
        val sweepAngle: Float = progress * 0.01f * 360

        // Starting at -90° puts the wedge's start at the top. useCenter=true closes it through the
        // centre, and a positive sweep runs clockwise.
        canvas.drawArc(rect, -90f, sweepAngle, true, pgPaint)
    }

    private fun init(ctx: Context) {

    }

}
