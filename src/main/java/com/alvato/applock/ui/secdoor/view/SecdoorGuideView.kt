/*
 * Shows a dimmed overlay that pulses a mark and a ripple around a logo until the user presses and
 * holds that logo. show() sets running and, once the view is shown, starts an AnimatorSet; when
 * the set ends it sends message 16, and handleMessage starts it again while running stays true. A
 * touch down inside the logo's hit rect queues message 17, and moving out of that rect, lifting or
 * cancelling removes it, so 17 arrives only if the hold lasts. Message 17 clears running,
 * vibrates, calls the end callback and hides the title and description.
 */
package com.alvato.applock.ui.secdoor.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Message
import android.os.Vibrator
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import app.ui.deferredview.BaseFrameLayout

import com.alvato.applock.R
import com.alvato.support.core.exts.doOnShown
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.sendREMD
import com.alvato.support.core.exts.vibrate

class SecdoorGuideView(context: Context, attrs: AttributeSet): BaseFrameLayout(context, attrs) {
    companion object {
        private val vibratePattern = longArrayOf(0, 1, 26, 30)
    }

    private val bgPaint: Paint by lazy {
        Paint().apply {
            this.isAntiAlias = true
            this.style = Paint.Style.FILL
            this.color = context.getColorCompat(R.color.secdoor_color1)
            // An alpha of 228 out of 255 keeps the background circle slightly translucent.
            this.alpha = 228
        }
    }

    private val markPaint: Paint by lazy(MarkPaintFactory.instance)
    private val ripplePaint: Paint by lazy(RipplePaintFactory.instance)
    private val offset: Int by lazy(OffsetProvider(this))
    private val touchSlop: Int by lazy(TouchSlopProvider(this))
    private val rect: Rect by lazy(RectFactory.instance)
    /**
     * This is null when no Vibrator service is available, and the vibrate call in handleMessage is
     * then skipped.
     */
    private val vibrator: Vibrator? by lazy(VibratorProvider(this))

    private var markRadius: Float = 0.0f
    private var rippleRadius: Float = 0.0f
    private var touchDownX: Int = 0
    private var touchDownY: Int = 0

    /**
     * True from show() until message 17 arrives; both the drawing and the animation loop check it.
     */
    private var running: Boolean = false
    private var endCallback: (() -> Unit)? = null

    init {
        initView(context)
    }

    private fun initView(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_secdoor_guide, this, true)

        markRadius = ctx.getPixelSize(R.dimen.viewEdge42dp).toFloat()
        rippleRadius = ctx.getPixelSize(R.dimen.viewEdge42dp).toFloat()
    }

    private fun startAnimation() {
        // Returning here schedules nothing, which also ends the repeat loop because no further
        // message 16 is sent.
        if (!attached.get()) { return }
        val tvTitle = findViewById<TextView>(R.id.txvTitle)
        tvTitle.visibility = View.VISIBLE
        val tvDesc = findViewById<TextView>(R.id.txvDesc)
        tvDesc.visibility = View.VISIBLE

        // The mark radius grows from 42dp to 45dp and back (REVERSE, one repeat), so with the 200
        // ms delay it ends at 700 ms, the same moment as the ripple.
        val markStartRadius = context.getPixelSize(R.dimen.viewEdge42dp).toFloat()
        val markEndRadius = context.getPixelSize(R.dimen.viewEdge45dp).toFloat()
        val markAnimator = ValueAnimator.ofFloat(markStartRadius, markEndRadius)
        markAnimator.duration = 250L
        markAnimator.startDelay = 200L
        markAnimator.interpolator = AccelerateInterpolator()
        markAnimator.repeatMode = ValueAnimator.REVERSE
        markAnimator.repeatCount = 1
        // Mark changes are drawn only when the ripple listener invalidates, which works because
        // both animators run on the same timeline.
        markAnimator.addUpdateListener {
            markRadius = it.animatedValue as Float
        }

        val rippleStartRadius = context.getPixelSize(R.dimen.viewEdge42dp).toFloat()
        val rippleEndRadius = context.getPixelSize(R.dimen.viewEdge42dp).toFloat() * 2.0f
        val rippleDiffRadius = rippleEndRadius - rippleStartRadius
        // The ripple runs from 0 to 1 once and maps that value to radius and alpha: if 42dp is 126
        // px, at 0.5 the radius is 126 + 126 * 0.5 = 189 and the alpha is (255 * 0.5).toInt() =
        // 127, fading to 0 at the full doubled radius.
        val rippleAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        rippleAnimator.duration = 500L
        rippleAnimator.startDelay = 200L
        rippleAnimator.interpolator = AccelerateInterpolator()
        rippleAnimator.repeatMode = ValueAnimator.RESTART
        rippleAnimator.repeatCount = 0
        rippleAnimator.addUpdateListener {
            val value = it.animatedValue as Float
            rippleRadius = rippleStartRadius + rippleDiffRadius * value
            ripplePaint.alpha = (255.0f * (1.0f - value)).toInt()

            invalidate()
        }

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(markAnimator, rippleAnimator)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                // 16: one animation cycle finished
                usHandler.sendREMD(16, 10L)
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationStart(animator: Animator) {

            }

        })
        animatorSet.start()
    }

    /**
     * Returning true sends every touch to this view's onTouchEvent, so the logo and the texts
     * never receive touch events.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return true
    }

    override fun drawBeforeChildren(canvas: Canvas) {
        super.drawBeforeChildren(canvas)
        // Once running is cleared, the invalidate from message 16 repaints without the background
        // and circles.
        if (!running) {
            return
        }
        // The background circle is centred at (offset, offset) with radius width - 2 * offset; for
        // example, a width of 1080 and an offset of 48 give a radius of 984.
        val bgLeftRight = width.toFloat() - offset * 2.0f
        canvas.drawCircle(offset.toFloat(), offset * 1.0f, bgLeftRight, bgPaint)

        val imvLogo = findViewById<ImageView>(R.id.imvLogo)
        // The centre is taken from the logo's x and y plus half its size, so both circles follow
        // the logo as it is laid out.
        val centerX = imvLogo.x + imvLogo.width * 0.5f
        val centerY = imvLogo.y + imvLogo.height * 0.5f
        canvas.drawCircle(centerX, centerY, markRadius, markPaint)
        canvas.drawCircle(centerX, centerY, rippleRadius, ripplePaint)
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            // animation cycle finished: repeat while running
            16 -> {
                if (running) {
                    startAnimation()
                } else {
                    invalidate()
                }
            }
            // logo was held long enough
            17 -> {
                // Clearing running first means the AnimatorSet that is still playing ends into
                // message 16, which then invalidates instead of restarting and so removes the
                // circles.
                running = false
                vibrator?.vibrate(vibratePattern)
                endCallback?.invoke()
                val tvTitle = findViewById<TextView>(R.id.txvTitle)
                tvTitle.visibility = View.GONE
                val tvDesc = findViewById<TextView>(R.id.txvDesc)
                tvDesc.visibility = View.GONE
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The down position is kept, and the logo's hit rect is stored in rect, which the
                // following MOVE events test against.
                touchDownX = event.x.toInt()
                touchDownY = event.y.toInt()
                val imvLogo = findViewById<ImageView>(R.id.imvLogo)
                imvLogo.getHitRect(rect)
                if (rect.contains(touchDownX, touchDownY)) {
                    // the logo must be held for this long
                    usHandler.sendREMD(17, 1088L)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val x = event.x.toInt()
                val y = event.y.toInt()
                // Leaving the rect cancels the pending hold; moving back in does not queue it
                // again, so a fresh DOWN is needed.
                if (!rect.contains(x, y)) {
                    usHandler.removeMessages(17)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Lifting or cancelling before message 17 fires abandons the hold.
                usHandler.removeMessages(17)
            }
        }
        // Every event is consumed, so this view keeps receiving the rest of the gesture.
        return true
    }

    /**
     * The stored callback runs each time message 17 arrives; passing null disables it.
     */
    fun setEndCallback(callback: (() -> Unit)?) {
        endCallback = callback
    }

    fun show() {
        // running must be set before the deferred startAnimation so that the first cycle's message
        // 16 keeps the loop going.
        running = true

        doOnShown {
            startAnimation()
        }
    }
}
