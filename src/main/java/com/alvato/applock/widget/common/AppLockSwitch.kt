/*
 * A two-state switch that stacks an "on" ImageView and an "off" ImageView in a FrameLayout and
 * shows the state by cross-fading their alpha. The icons come from styled attributes in init,
 * which then calls setChecked(false). setChecked stores the new state, then launches a
 * main-dispatcher coroutine that calls controller.awaitEnd() before updateIcons either snaps the
 * alphas or plays a 400 ms fade combined with a full spin. Each animation run replaces controller
 * with a waiter over its own AnimatorSet, so a later setChecked waits on the most recent set.
 */
package com.alvato.applock.widget.common

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.alvato.applock.R.styleable as Styleables
import app.animation.AnimatorWaiter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AppLockSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val imvOnIcon by lazy { ImageView(context) }
    private val imvOffIcon by lazy { ImageView(context) }
    /**
     * Target state that updateIcons reads; setChecked writes it at once, but the icons change only
     * after the coroutine's wait.
     */
    private var checked = false
    /**
     * Starts as the waiter from getNullWaiter; each animate method swaps in a waiter over its
     * AnimatorSet.
     */
    private var controller: AnimatorWaiter = AnimatorWaiter.getNullWaiter()

    init {
        val array = context.obtainStyledAttributes(attrs, Styleables.AppLockSwitch, defStyle, 0)
        // index 1 holds the "on" icon, index 0 the "off" icon
        val onIcon = array.getDrawable(1)
        val offIcon = array.getDrawable(0)
        array.recycle()

        addView(imvOnIcon)
        addView(imvOffIcon)
        imvOnIcon.setImageDrawable(onIcon)
        imvOffIcon.setImageDrawable(offIcon)
        setChecked(false)
    }

    /**
     * The snap path sets the alphas to 1/0 (checked) or 0/1 (unchecked) and resets both rotations
     * to 0, undoing any angle left by an animation.
     */
    private fun updateIcons(animated: Boolean) {
        if (checked) {
            if (animated) {
                animateToChecked()
            } else {
                imvOnIcon.alpha = 1f
                imvOffIcon.alpha = 0f
                imvOnIcon.rotation = 0f
                imvOffIcon.rotation = 0f
            }
        } else {
            if (animated) {
                animateToUnchecked()
            } else {
                imvOnIcon.alpha = 0f
                imvOffIcon.alpha = 1f
                imvOnIcon.rotation = 0f
                imvOffIcon.rotation = 0f
            }
        }
    }

    private fun animateToChecked() {
        // Linear from 0 to 1 over 400 ms. At a value of 0.25 the on icon has alpha 0.25 and the
        // off icon 0.75, so the two alphas always add up to 1.
        val alphaAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 400
            interpolator = LinearInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Float
                imvOnIcon.alpha = value
                imvOffIcon.alpha = 1 - value
            }
        }

        // Both icons turn together, and 360° ends at the same visual angle as 0°.
        val rotationAnimator = ValueAnimator.ofFloat(.0f, 360f).apply {
            duration = 400
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                val value = animator.animatedValue as Float
                imvOnIcon.rotation = value
                imvOffIcon.rotation = value
            }
        }

        val set = AnimatorSet()
        // The waiter is assigned before start, so a setChecked call made during the animation
        // waits for this set.
        controller = AnimatorWaiter(set)
        set.playTogether(alphaAnim, rotationAnimator)
        set.start()
    }

    private fun animateToUnchecked() {
        // Same animators as animateToChecked, with the alpha roles swapped so the off icon fades
        // in.
        val alphaAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 400
            interpolator = LinearInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Float
                imvOnIcon.alpha = 1 - value
                imvOffIcon.alpha = value
            }
        }

        val rotationAnimator = ValueAnimator.ofFloat(.0f, 360f).apply {
            duration = 400
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                val value = animator.animatedValue as Float
                imvOnIcon.rotation = value
                imvOffIcon.rotation = value
            }
        }

        val set = AnimatorSet()
        controller = AnimatorWaiter(set)
        set.playTogether(alphaAnim, rotationAnimator)
        set.start()
    }

    fun setChecked(check: Boolean, animated: Boolean = false) {
        // Each coroutine reads checked only after its wait, so after two quick calls both
        // coroutines apply the latest value.
        checked = check
        // wait for a running animation to end before applying the new state
        GlobalScope.launch(Dispatchers.Main) {
            controller.awaitEnd()
            updateIcons(animated)
        }
    }
}
