/*
 * Draws a horizontal pill-shaped bar: a full-width track, then a filled part whose length is the
 * progress fraction of the width. setProgressValue stores the fraction, recolors the fill from
 * BoostUtils and invalidates, so the next draw shows the new state.
 */
package com.alvato.applock.ui.clean.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.annotation.FloatRange
import app.boost.BoostUtils
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat

class CLMemoryProgressView(context: Context, attrs: AttributeSet) : BaseFrameLayout(context, attrs) {
    @FloatRange(from = 0.0, to = 1.0)
    private var progress = 0f

    private val bgPaint: Paint by lazy(BgPaintFactory)
    private val pgPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = context.getColorCompat(R.color.clean_primary)
        }
    }
    private val rectF: RectF by lazy { RectF() }
    private val path: Path by lazy { Path() }

    init {
        initView(context)
    }

    private fun initView(ctx: Context) {

    }

    override fun drawBeforeChildren(canvas: Canvas) {
        super.drawAfterChildren(canvas)
        canvas.save()
        rectF.set(0f, 0f, width.toFloat(), height.toFloat())
        // Half the height as corner radius rounds both ends into a pill. The same rectF is reused
        // for the track and the fill.
        val radius = height * 0.5f
        canvas.drawRoundRect(rectF, radius, radius, bgPaint)

        // Filled part grows from the left by the progress fraction
        rectF.right = width * progress
        // For width 200 and progress 0.35, right becomes 70, so the fill covers 70 pixels from the
        // left.
        canvas.drawRoundRect(rectF, radius, radius, pgPaint)

        canvas.restore()
    }

    fun setProgressValue(@FloatRange(from = 0.0, to = 1.0) value: Float) {
        this.progress = value
        pgPaint.apply {
            // The fraction becomes an integer percent for the colour lookup, so 0.456 maps to 45.
            color = BoostUtils.getBoostColor(context, (value * 100).toInt())
        }
        invalidate()
    }

    private companion object {
        object BgPaintFactory : () -> Paint {
            override fun invoke(): Paint {
                return Paint().apply {
                    isAntiAlias = true
                    style = Paint.Style.FILL
                    color = 0x20FFFFFF
                }
            }
        }
    }
}
