/*
 * Draws a round memory-usage gauge behind an inflated layout of two text views: a filled disc and
 * a progress arc whose sweep follows percent. updateMemoryInfo reads memory info and sets percent,
 * the percentage text and the usage text. It also gives the arc and the percent text the same
 * color from BoostUtils, then redraws; it runs once at construction and again whenever callers
 * invoke it.
 */
package com.alvato.applock.ui.boost.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.FloatRange
import com.alvato.applock.R
import com.alvato.support.core.exts.computeUsedPercent
import com.alvato.support.core.exts.formatUsed
import com.alvato.support.core.exts.getColorOfAttr
import com.alvato.support.core.exts.getPixelSize
import app.boost.BoostUtils
import app.util.MemoryInfoHelper
import app.ui.deferredview.BaseFrameLayout

class BoostGaugeView : BaseFrameLayout {
    /**
     * Usage from 0 to 100; setting it redraws, and the arc sweep is derived from it.
     */
    @FloatRange(from = 0.0, to = 100.0)
    var percent = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val strokeWidth: Float by lazy { context.getPixelSize(R.dimen.divSize).toFloat() }

    private val bgPaint by lazy {
        Paint().apply {
            color = context.getColorOfAttr(R.attr.colorBase)
            style = Paint.Style.FILL
        }
    }

    /**
     * The arc color is not set here; updateMemoryInfo assigns it.
     */
    private val pgPaint by lazy {
        Paint().apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = this@BoostGaugeView.strokeWidth
        }
    }

    private val rect by lazy { RectF() }

    /**
     * Created lazily and filled by findCachedView, keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    private fun initView(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_boost_gauge, this, true)

        updateMemoryInfo()
    }

    override fun drawBeforeChildren(canvas: Canvas) {
        super.drawBeforeChildren(canvas)

        val cx = width * 0.5f
        val cy = height * 0.5f
        // Disc radius is half the width minus the stroke width, so the disc sits inside the arc's
        // stroke.
        canvas.drawCircle(cx, cy, width * 0.5f - strokeWidth.toFloat(), bgPaint)

        // The arc's bounds are inset by the stroke width on every side.
        rect.apply {
            left = strokeWidth.toFloat()
            top = strokeWidth.toFloat()
            right = width - strokeWidth.toFloat()
            bottom = height - strokeWidth.toFloat()
        }
        // The arc starts at 12 o'clock (-90°) and runs clockwise; e.g. 75% gives a 270° sweep.
        val sweepAngle = percent * 0.01f * 360f
        canvas.drawArc(rect, -90f, sweepAngle, false, pgPaint)
    }

    @SuppressLint("SetTextI18n")
    fun updateMemoryInfo() {
        // Returns without changes when no memory info is available, keeping the previous values.
        val m = MemoryInfoHelper.getMemoryInfo(context) ?: return
        percent = m.computeUsedPercent()
        (findCachedView(R.id.txvPercent) as TextView).text = "${percent.toInt()}%"
        (findCachedView(R.id.txvDesc) as TextView).text = m.formatUsed(context)
        pgPaint.color = BoostUtils.getBoostColor(context, percent.toInt())
        (findCachedView(R.id.txvPercent) as TextView).setTextColor(pgPaint.color)
        invalidate()
    }

    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![viewId]
        // A null entry is looked up again on each call, so the map only saves lookups for views
        // that were found.
        if (view == null) {
            view = findViewById<View>(viewId)
            viewCache!![viewId] = view
        }
        return view

    }
}
