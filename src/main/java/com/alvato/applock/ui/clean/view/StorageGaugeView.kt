/*
 * Draws a circular storage gauge behind its inflated text: a filled background disc and a white
 * arc whose sweep follows percent. updateViews reads the current storage info, sets percent and
 * fills in the percent and usage texts. It runs once at construction and can be called again to
 * refresh. Setting percent invalidates the view, so the arc redraws on the next frame.
 */
package com.alvato.applock.ui.clean.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.FloatRange
import app.util.StorageChecker
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R

class StorageGaugeView(context: Context, attrs: AttributeSet) : BaseFrameLayout(context, attrs) {

    @FloatRange(from = 0.0, to = 100.0)
    var percent = 0F
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Resolved from a dimension on first use and shared by the arc paint's stroke and the drawing
     * insets.
     */
    internal val strokeWidth: Float by lazy(StrokeWidthFactory(this))
    private val bgPaint: Paint by lazy(StorageBgPaintFactory(this))
    private val pgPaint: Paint by lazy(StoragePgPaintFactory(this))
    private val rect: RectF by lazy(StorageRectFactory)


    init {
        // Placed after the property declarations, so the percent initializer of 0 runs first and
        // does not overwrite the value updateViews assigns here.
        initView(context)
    }

    private fun initView(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_storage_gauge, this, true)
        updateViews()
    }

    override fun drawBeforeChildren(canvas: Canvas) {
        super.drawBeforeChildren(canvas)

        // The background disc is centred and sized from width alone, inset by one stroke width.
        canvas.drawCircle(width * 0.5F, height * 0.5F, width * 0.5F - strokeWidth, bgPaint)

        rect.left = strokeWidth
        rect.top = strokeWidth
        rect.right = width - strokeWidth
        rect.bottom = height - strokeWidth

        // Percent maps to degrees: 75 gives 0.75 × 360 = 270 degrees of arc, drawn clockwise from
        // the top.
        val sweepAngle = percent * 0.01F * 360.0F

        // Arc starts at the top of the circle
        canvas.drawArc(rect, -90.0F, sweepAngle, false, pgPaint)
    }


    @SuppressLint("SetTextI18n")
    fun updateViews() {
        val info = StorageChecker.getStorageInfo()
        percent = info.usedPercent
        // toInt truncates, so 63.8 percent shows as 63%.
        findViewById<TextView>(R.id.txvPercent).text = "${percent.toInt()}%"
        findViewById<TextView>(R.id.txvDesc).text = info.getUsedText(context)
    }


    private companion object {
        class StrokeWidthFactory(private val view: StorageGaugeView) : () -> Float {
            override fun invoke(): Float {
                return view.context.resources.getDimensionPixelOffset(R.dimen.storageGauge5dp).toFloat()
            }

        }


        class StorageBgPaintFactory(private val view: StorageGaugeView) : () -> Paint {
            override fun invoke(): Paint {
                return Paint().apply {
                    isAntiAlias = true
                    style = Paint.Style.FILL
                    color = 0x20FFFFFF
                }
            }
        }

        class StoragePgPaintFactory(private val view: StorageGaugeView) : () -> Paint {
            override fun invoke(): Paint {
                return Paint().apply {
                    isAntiAlias = true
                    style = Paint.Style.STROKE
                    color = Color.WHITE
                    strokeWidth = view.strokeWidth
                    setShadowLayer(8f, 0f, 0f, 0x40FFFFFF)
                }
            }
        }

        object StorageRectFactory : () -> RectF {
            override fun invoke(): RectF {
                return RectF()
            }
        }
    }
}
