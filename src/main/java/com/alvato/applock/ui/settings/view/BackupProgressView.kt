/*
 * Draws a circular progress ring over an inflated layout that holds a percent label. Setting
 * percent stores the value, requests a redraw and writes the whole-number value into the label.
 * drawBeforeChildren paints a full background circle and then an accent arc whose sweep is
 * proportional to percent, starting at the top. Both paints share one lazily computed stroke width
 * and round caps.
 */
package com.alvato.applock.ui.settings.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.annotation.FloatRange
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getPixelSize
import app.ui.deferredview.BaseFrameLayout
import kotlinx.android.synthetic.main.view_backup_progress.view.*

class BackupProgressView(context: Context, attrs: AttributeSet) : BaseFrameLayout(context, attrs) {

    // Expected range is 0 to 100; the setter refreshes both the arc and the label, so 42.7 draws a
    // 153.7 degree arc and shows "42".
    @FloatRange(from = 0.0, to = 100.0)
    var percent: Float = 0f
        set(value) {
            field = value
            refreshPercent()
        }

    // Computed once on first use and read by both paints, so the track and the progress arc always
    // have the same thickness.
    private val strokeWidthLazy = lazy {
        this@BackupProgressView.context.getPixelSize(R.dimen.viewEdge6dp).toFloat()
    }

    private val bgPaintLazy = lazy {
        Paint().apply {
            this.isAntiAlias = true
            this.style = Paint.Style.STROKE
            this.strokeWidth = this@BackupProgressView.strokeWidth
            this.strokeCap = Paint.Cap.ROUND
            this.color = this@BackupProgressView.context.getColorCompat(R.color.progressBg)
        }
    }
    private val bgPaint by bgPaintLazy

    private val pgPaintLazy = lazy {
        Paint().apply {
            this.isAntiAlias = true
            this.style = Paint.Style.STROKE
            this.strokeWidth = this@BackupProgressView.strokeWidth
            this.strokeCap = Paint.Cap.ROUND
            this.color = this@BackupProgressView.context.getColorCompat(R.color.colorAccent)
        }
    }
    private val pgPaint by pgPaintLazy

    // A single RectF is reused on every draw rather than allocating one per frame.
    private val rectLazy = lazy {
        RectF()
    }
    private val rect by rectLazy

    private val strokeWidth: Float by strokeWidthLazy

    private fun inflateView(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_backup_progress, this, true)
    }

    override fun drawBeforeChildren(canvas: Canvas) {
        // Radius is half the width minus the stroke width, so a 200 px wide view with a 6 px
        // stroke gives a 94 px radius.
        canvas.drawCircle(width * 0.5f, height * 0.5f, width * 0.5f - strokeWidth, bgPaint)

        // Inset by the stroke width on each side, so on a square view the arc's radius matches the
        // background circle.
        rect.apply {
            left = strokeWidth
            top = strokeWidth
            right = width - strokeWidth
            bottom = height - strokeWidth
        }
        // Maps percent to degrees; 25 percent gives 90, and the -90 start angle puts zero at 12
        // o'clock, sweeping clockwise.
        val sweepAngle = percent.times(0.01f).times(360f)
        canvas.drawArc(rect, -90f, sweepAngle, false, pgPaint)
    }

    private fun refreshPercent() {
        invalidate()
        txvPercent.text = percent.toInt().toString()
    }

    // Inflating in init makes txvPercent available before any percent assignment reaches
    // refreshPercent.
    init {
        inflateView(context)
    }
}
