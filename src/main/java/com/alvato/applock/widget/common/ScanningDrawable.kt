/*
 * Draws a spinning scanning icon. start() runs an endless linear 0 to 360 animator whose updates
 * store the angle in rotation and invalidate the drawable, and draw() centers the icon and rotates
 * the canvas by that angle around the bounds' center. stop() cancels and drops the animator, and
 * cancelling also fires the end callback, which resets the angle to 0 so the icon comes to rest
 * upright.
 */
package com.alvato.applock.widget.common

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator
import com.alvato.applock.R
import com.alvato.support.core.exts.getDrawableSafe

class ScanningDrawable(private val context: Context) : Drawable() {
    /**
     * Non-null only between start() and the next stop().
     */
    private var animator: ValueAnimator? = null
    private var rotation = 0f
    /**
     * Resolved on the first draw and then cached for the life of the drawable.
     */
    private val iconLazy = lazy { context.getDrawableSafe(R.drawable.icon_scanning_white) }
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)


    fun start() {
        // Cancels any animator still running, so repeated start() calls never leave two animators
        // writing rotation.
        stop()

        val animator = ValueAnimator.ofFloat(0f, 360f)
        this.animator = animator
        animator.apply {
            interpolator = LinearInterpolator()
            // One full turn every 800 ms, restarting from 0 with no end until stop() cancels it.
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            addUpdateListener {
                // Linear values from 0 to 360 degrees; for example, 400 ms into a cycle the icon
                // is turned 180 degrees.
                rotation = it.animatedValue as Float
                invalidateSelf()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // An infinite animator never ends by itself, so this runs after the cancel()
                    // in stop() and puts the icon back upright.
                    rotation = 0f
                    invalidateSelf()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }
        animator.start()
    }

    fun stop() {
        animator?.cancel()
        animator = null
    }

    // Centers the icon in the bounds and rotates it around the center
    override fun draw(canvas: Canvas) {
        // Nothing is drawn while getDrawableSafe yields no icon.
        val icon = getIcon() ?: return
        val cW = bounds.right
        val cH = bounds.bottom
        val iW = icon.intrinsicWidth
        val iH = icon.intrinsicHeight
        // Integer halves; for example, a bounds width of 100 and an icon width of 48 give x = 50 -
        // 24 = 26, so the icon spans 26 to 74.
        val x = cW / 2 - iW / 2
        val y = cH / 2 - iH / 2
        val w = iW
        val h = iH
        icon.setBounds(x, y, x + w, y + h)

        canvas.save()
        // Pivots on the same center the icon was placed at, so it spins in place; save and restore
        // keep the rotation from carrying into later drawing on this canvas.
        canvas.rotate(rotation, 0.5f * cW, 0.5f * cH)
        icon.draw(canvas)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    private fun getIcon(): Drawable? {
        return iconLazy.value
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
