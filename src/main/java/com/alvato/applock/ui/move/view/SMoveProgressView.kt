/*
 * Draws a circular progress ring behind the child layout it inflates, and shows the whole-number
 * percent in that layout's text view. Setting percent updates the text and invalidates the view;
 * drawBeforeChildren then paints a full background circle and a progress arc over it.
 */
package com.alvato.applock.ui.move.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.FloatRange
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getPixelSize
import app.ui.deferredview.BaseFrameLayout

class SMoveProgressView(context: Context, attrs: AttributeSet) : BaseFrameLayout(context, attrs) {
    @FloatRange(from = 0.0, to = 100.0)
    var percent: Float = 0F
        set(value) {
            // Stores the value before updatePercentText reads it, so the text and the next draw
            // both use the new percent.
            field = value
            updatePercentText()
        }
    private val strokeWidth by lazy {
        context.resources.getDimension(R.dimen.divSize3dp)
    }
    private val bgPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = this@SMoveProgressView.strokeWidth
            strokeCap = Paint.Cap.ROUND
            color = context.getColorCompat(R.color.progressBg)
        }
    }
    private val pgPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = this@SMoveProgressView.strokeWidth
            strokeCap = Paint.Cap.ROUND
            color = context.getColorCompat(R.color.progressFs)
        }
    }
    private val rect by lazy {
        RectF()
    }

    init {
        // Inflates in init so txvDesc exists before any caller sets percent; the default of 0 does
        // not run the setter.
        inflateLayout(context)
    }

    private fun inflateLayout(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_smove_progress, this, true)
    }

    private fun updatePercentText() {
        // toInt truncates, so 42.9 shows as "42".
        findViewById<TextView>(R.id.txvDesc).text = "${percent.toInt()}"
        invalidate()
    }


    override fun drawBeforeChildren(canvas: Canvas) {
        // The radius comes from width only and is reduced by strokeWidth, so the stroke stays
        // inside the view horizontally.
        canvas.drawCircle(width * 0.5F, height * 0.5F, width * 0.5F - strokeWidth, bgPaint)

        // Insets the arc bounds by strokeWidth on every side, so the arc lines up with the
        // background circle in a square view.
        rect.left = strokeWidth
        rect.top = strokeWidth
        rect.right = width - strokeWidth
        rect.bottom = height - strokeWidth
        // sweep grows clockwise from the top
        val angel = 0.01F * percent * 360F
        canvas.drawArc(rect, -90F, angel, false, pgPaint)
    }

}
