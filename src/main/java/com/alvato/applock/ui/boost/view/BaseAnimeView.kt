/*
 * An abstract FrameLayout that paints a list of lightweight circle, image and text elements behind
 * its children, and cancels the animators it tracks when it leaves the window. Subclasses fill
 * `elements` and change element fields. drawBeforeChildren then sends each element by type to an
 * overridable draw method. These draw methods share one set of Paint, Matrix, Camera and Rect
 * objects, so no objects are allocated per frame. startAnimation waits for doOnShown, then calls
 * onAnimeStart and onAnimeEnd in that order.
 */
package com.alvato.applock.ui.boost.view

import android.animation.Animator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import app.ui.deferredview.BaseFrameLayout
import com.alvato.support.core.exts.doOnShown

abstract class BaseAnimeView(context: Context, attrs: AttributeSet) : BaseFrameLayout(context, attrs) {
    /**
     * This paint is shared by circles and images, so each draw sets alpha and colorFilter again
     * before using it.
     */
    private val commPaint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG) }
    private val textPaint: TextPaint by lazy { TextPaint(Paint.ANTI_ALIAS_FLAG) }

    private val imgMatrix: Matrix by lazy { Matrix() }
    /**
     * The Camera builds the image rotation matrix, and imgMatrix receives it. Both are reused for
     * every image.
     */
    private val imgCamera: Camera by lazy { Camera() }
    /**
     * srcRect always spans the whole bitmap. dstRect is the scaled box centred on the element.
     */
    private val srcRect: Rect by lazy { Rect() }
    private val dstRect: Rect by lazy { Rect() }
    private val srcPath: Path by lazy { Path() }

    protected val centerPoint: PointF by lazy { PointF() }
    protected val resultPoint: PointF by lazy { PointF() }

    /**
     * Elements are painted in list order, so later entries cover earlier ones. An AnimeElement
     * that is not a circle, image or text element matches no branch and is not drawn.
     */
    protected val elements: MutableList<AnimeElement> by lazy { mutableListOf() }

    protected open var funAnimeFadeOut: (() -> Unit)? = null
    /**
     * Animators added here are cancelled and removed when the view is detached.
     */
    protected val animators: MutableList<Animator> by lazy { mutableListOf() }

    init {
        init(context)
    }

    fun setFadeOutAction(block: (() -> Unit)?) {
        funAnimeFadeOut = block
    }

    override fun drawBeforeChildren(canvas: Canvas) {
        super.drawBeforeChildren(canvas)

        elements.forEach {
            when (it) {
                is CircleElement -> { drawCircle(canvas, it) }
                is ImageElement -> { drawImage(canvas, it) }
                is TextElement -> { drawText(canvas, it) }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Cancelling before clearing stops animators from updating this view after it leaves the
        // window.
        animators.forEach { it.cancel() }
        animators.clear()
    }

    /**
     * The default is zero. Subclasses override it to report a length.
     */
    open fun getReleaseLen(): Long {
        return 0L
    }

    private fun init(context: Context) {

    }

    protected open fun drawCircle(canvas: Canvas, circle: CircleElement) {
        commPaint.color = circle.color
        commPaint.style = if (circle.isFill) Paint.Style.FILL else Paint.Style.STROKE
        commPaint.strokeWidth = circle.strokeWidth
        // Alpha is set after color because setting color also replaces the paint's alpha. For
        // example, alpha 0.5 gives 127, since 127.5 is truncated.
        commPaint.alpha = (circle.alpha * 255).toInt()
        commPaint.colorFilter = circle.colorFilter

        canvas.save()

        // The clip is applied before the scale, so the path stays in unscaled canvas coordinates.
        circle.path?.let { canvas.clipPath(it) }

        // Scaling about the circle's centre keeps it in place. The default scale of 0 draws
        // nothing.
        canvas.scale(circle.scale, circle.scale, circle.centerX, circle.centerY)

        canvas.drawCircle(circle.centerX, circle.centerY, circle.radius, commPaint)

        canvas.restore()
    }

    protected open fun drawImage(canvas: Canvas, image: ImageElement) {
        // For example, a 200x100 bitmap with scaleX 0.5 and scaleY 1 gives a 100x100 box. Centred
        // at (300,400), dstRect becomes (250,350,350,450).
        val scaledWidth = image.getScaledWidth()
        val scaledHeight = image.getScaledHeight()

        val halfWidth = scaledWidth * .5f
        val halfHeight = scaledHeight * .5f

        commPaint.alpha = (image.alpha * 255).toInt()
        commPaint.colorFilter = image.colorFilter

        srcRect.set(0, 0, image.width.toInt(), image.height.toInt())
        dstRect.set(
            (image.centerX - halfWidth).toInt(),
            (image.centerY - halfHeight).toInt(),
            (image.centerX + halfWidth).toInt(),
            (image.centerY + halfHeight).toInt()
        )

        canvas.save()

        imgCamera.save()
        // This rotates about the Z axis, which turns the image in the screen plane by `rotation`
        // degrees.
        imgCamera.rotate(0f, 0f, image.rotation)
        imgMatrix.reset()
        imgCamera.getMatrix(imgMatrix)
        imgCamera.restore()

        // The pre-translate moves the centre to the origin before rotating, and the post-translate
        // moves it back, so the image turns about its own centre.
        imgMatrix.preTranslate(-image.centerX, -image.centerY)
        imgMatrix.postTranslate(image.centerX, image.centerY)

        canvas.concat(imgMatrix)
        canvas.drawBitmap(image.bitmap, srcRect, dstRect, commPaint)

        canvas.restore()
    }

    protected open fun drawText(canvas: Canvas, text: TextElement) {
        textPaint.color = text.color
        // With CENTER alignment, centerX is the horizontal middle of the text. centerY is used as
        // the baseline, not the vertical middle.
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.isFakeBoldText = text.isBold
        textPaint.alpha = (text.alpha * 255).toInt()
        // The integer size is multiplied by scale, so size 20 at scale 1.5 draws 30px text.
        textPaint.textSize = text.textSize * text.scale
        textPaint.colorFilter = text.colorFilter

        canvas.drawText(text.text, text.centerX, text.centerY, textPaint)
    }

    fun startAnimation() {
        // Start and end run together, one after the other, in the block passed to doOnShown.
        // Neither waits for any animation.
        doOnShown {
            onAnimeStart()
            onAnimeEnd()
        }
    }

    protected open fun onAnimeStart() {

    }

    protected open fun onAnimeEnd() {

    }

    /**
     * Here, path clips only circles, while colorFilter is applied to every element type.
     */
    open class AnimeElement {
        var path: Path? = null

        var colorFilter: ColorFilter? = null
    }

    /**
     * The drawn size comes from scaleX and scaleY. width and height read the bitmap on each
     * access.
     */
    class ImageElement(val bitmap: Bitmap) : AnimeElement() {
        var centerX: Float = 0f
        var centerY: Float = 0f
        var scale: Float = 0f
        var rotation: Float = 0f

        /**
         * 0~1
         */
        @FloatRange(from = 0.0, to = 1.0)
        var alpha: Float = 0f

        var scaleX: Float = 0f
        var scaleY: Float = 0f

        fun getScaledWidth() = width * scaleX
        fun getScaledHeight() = height * scaleY

        val width: Float
            get() = bitmap.width.toFloat()

        val height: Float
            get() = bitmap.height.toFloat()
    }

    class TextElement : AnimeElement() {
        var centerX: Float = 0f
        var centerY: Float = 0f
        var scale: Float = 0f
        var textSize: Int = 0
        var isBold: Boolean = false

        /**
         * 0~1
         */
        @FloatRange(from = 0.0, to = 1.0)
        var alpha: Float = 0f

        /**
         * 文字颜色
         */
        @ColorInt
        var color: Int = 0
        var text: String = ""

        /**
         * This uses a new paint and the unscaled textSize, so the bounds ignore scale. The bounds
         * are relative to the text origin on the baseline, and the rectangle is cleared before
         * measuring.
         */
        fun measureBounds(outRect: Rect) {
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.isFakeBoldText = isBold
            textPaint.textSize = textSize.toFloat()

            outRect.set(0, 0, 0, 0)
            textPaint.getTextBounds(text, 0, text.length, outRect)
        }
    }

    /**
     * With isFill true the circle is filled. With false it is stroked at strokeWidth.
     */
    class CircleElement : AnimeElement() {
        var centerX = 0f
        var centerY = 0f
        var scale: Float = 0f
        var radius: Float = 0f
        var strokeWidth: Float = 0f

        /**
         * 0~1
         */
        @FloatRange(from = 0.0, to = 1.0)
        var alpha: Float = 0f

        @ColorInt
        var color: Int = 0
        var isFill: Boolean = true
    }
}
