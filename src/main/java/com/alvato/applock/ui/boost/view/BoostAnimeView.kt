/*
 * Plays a boost animation on a colored background: a faint filled circle with a ring, a rocket
 * image and a megabyte count with an "M" unit label, all added to the base view's element list
 * when the animation starts. When the base class reports the end, one AnimatorSet counts the
 * number down to zero while the rocket circles the ring three times. It then fades the text,
 * shrinks and fades the circles and sends the rocket up out of the view. The animators change the
 * shared element objects in place, and the set is kept in the base animators list.
 */
package com.alvato.applock.ui.boost.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import com.blankj.utilcode.util.ConvertUtils
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorOfAttr
import com.alvato.support.core.exts.getPixelSize
import kotlin.math.abs
import app.boost.BoostUtils
import app.util.PlayModeHelper

class BoostAnimeView(context: Context, attrs: AttributeSet) : BaseAnimeView(context, attrs) {
    private val bgElement by lazy { CircleElement() }
    private val borderElement by lazy { CircleElement() }
    private val rocketElement by lazy { ImageElement(BitmapFactory.decodeResource(resources, R.drawable.svg_boost_rocket)) }

    private val digitElement by lazy { TextElement() }
    private val unitElement by lazy { TextElement() }

    /**
     * Megabytes to release, read once in init and shown as the starting count; getReleaseLen gives
     * the base class the same value.
     */
    private var releaseLen: Long = 0

    init {
        init(context)
    }

    private fun init(context: Context) {
        setBackgroundColor(context.getColorOfAttr(R.attr.colorPrimary))

        releaseLen = BoostUtils.bytesToMb(BoostUtils.getBoostTargetBytes(context))
    }

    override fun getReleaseLen() = releaseLen

    override fun onAnimeStart() {
        super.onAnimeStart()
        // Positions come from width and height, so this needs a laid-out view; the circle radius
        // is 60% of half the width, e.g. 1080 px wide gives cx 540 and radius 324.
        val cx = width * 0.5f
        val cy = height * 0.5f
        val edge16dp = context.getPixelSize(R.dimen.viewEdge16dp)

        bgElement.apply {
            color = Color.WHITE
            alpha = 0.1f
            scale = 1f
            radius = cx * 0.6f
            centerX = cx
            centerY = cy
            isFill = true
        }
        elements.add(bgElement)

        borderElement.apply {
            color = Color.WHITE
            alpha = 0.3f
            scale = 1f
            radius = cx * 0.6f
            centerX = cx
            centerY = cy
            isFill = false
            strokeWidth = context.getPixelSize(R.dimen.divSize2dp).toFloat()
        }
        elements.add(borderElement)

        val rocketWidth = ConvertUtils.dp2px(50f).toFloat()
        rocketElement.apply {
            // Hidden until the rotation animator sets alpha to 1; each scale axis is the ratio of
            // 50dp to the view size on that axis.
            alpha = 0f
            scaleX = rocketWidth / width
            scaleY = rocketWidth / height
            rotation = 270f
            centerX = cx
            centerY = cy
        }
        elements.add(rocketElement)

        digitElement.apply {
            color = Color.WHITE
            alpha = 1f
            scale = 1f

            centerX = cx
            centerY = cy
            textSize = ConvertUtils.dp2px(42f)
            text = "$releaseLen"
            isBold = true
        }
        val boundsRect = Rect()
        digitElement.measureBounds(boundsRect)
        // Shifts centerY by half the measured text height: with cy 500 and a 60 px tall number,
        // the digits get centerY 530 and the unit label below gets 470, one text height above.
        digitElement.centerY += boundsRect.height() / 2
        elements.add(digitElement)

        unitElement.apply {
            color = Color.WHITE
            alpha = 1f
            scale = 1f

            textSize = edge16dp
            text = "M"
            // Places the unit 16dp past the right edge of the centered number, using the width
            // measured above.
            centerX = cx + boundsRect.width() / 2 + edge16dp
            centerY = digitElement.centerY - boundsRect.height()
        }
        elements.add(unitElement)

        invalidate()
    }

    override fun onAnimeEnd() {
        super.onAnimeEnd()

        val edge16dp = context.getPixelSize(R.dimen.viewEdge16dp)
        val cx = width * 0.5f
        val cy = height * 0.5f

        val animatorDuration: Long = 3200

        // 数字递减
        val digitTextRect = Rect()
        // Counts from releaseLen down to zero over 3.2 s in a straight line, e.g. 500 at fraction
        // 0.25 shows 375.
        val digitTextAnimator: ValueAnimator = ValueAnimator.ofFloat(0F, 1f).apply {
            duration = animatorDuration        //动画的时间（毫秒数）
            interpolator = LinearInterpolator()   //插值器：描述动画效果
            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                private var lastTime: Long = 0

                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val value = animation.animatedValue as Float
                    val now = System.currentTimeMillis()
                    val itemValue = 1 - value
                    // Text is rebuilt at most once per 100 ms, but the last frame (itemValue 0)
                    // always passes, so the count ends at exactly 0.
                    if (abs(now - lastTime) >= 100 || itemValue == 0f) {
                        digitElement.text = "${(releaseLen * itemValue).toInt()}"
                        digitElement.measureBounds(digitTextRect)
                        unitElement.apply {
                            // The number narrows as it shrinks, so the unit is moved to keep the
                            // same 16dp gap after its right edge.
                            centerX = digitElement.centerX + digitTextRect.width() / 2 + edge16dp
                        }
                        lastTime = now
                    }
                }
            })
        }

        // 火箭旋转飞到正上方
        val rocketRotationAnimator = ValueAnimator.ofFloat(0f, 360f * 3).apply {
            duration = animatorDuration        //动画的时间（毫秒数）
            interpolator = AccelerateInterpolator()   //插值器：描述动画效果
            // Runs from 0 to 1080 degrees (three turns), speeding up; the angle is offset by 90
            // and wrapped to 0–360 before pointOnCircle places the rocket at the ring's radius
            // around the centre.
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                centerPoint.set(cx, cy)
                PlayModeHelper.pointOnCircle(centerPoint, bgElement.radius, (value + 90) % 360, resultPoint)
                rocketElement.centerX = resultPoint.x
                rocketElement.centerY = resultPoint.y
                // Kotlin % keeps the sign of the left operand, so this gives rotation 90 at value
                // 0 and -270 at 1080, which is where the text animator's rotation starts.
                rocketElement.rotation = -(value - 90f) % 360f
                rocketElement.alpha = 1f
                invalidate()
            }
        }

        // 数字,单位消失
        val textTranslationAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 200        //动画的时间（毫秒数）
            interpolator = LinearInterpolator()   //插值器：描述动画效果
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                digitElement.alpha = value
                unitElement.alpha = value
                // Carries the rocket's turn on from -270 to -360 while the text fades over 200 ms;
                // bgAnimator runs alongside and does the redraw.
                rocketElement.rotation = -270f - (1f - value) * 90
            }
        }

        // 背景框淡出
        val bgAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 400        //动画的时间（毫秒数）
            interpolator = LinearInterpolator()   //插值器：描述动画效果
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                bgElement.apply {
                    alpha = value * 0.1f
                    // Shrinks both circles from full size to half while they fade out, e.g. value
                    // 0.5 gives scale 0.75 and fill alpha 0.05.
                    scale = value * 0.5f + 0.5f
                }
                borderElement.apply {
                    alpha = value * 0.3f
                    scale = value * 0.5f + 0.5f
                }
                invalidate()
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // Calls the optional fade-out callback as the closing phase begins.
                    funAnimeFadeOut?.invoke()
                }

                override fun onAnimationEnd(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
        }

        // 火箭向上飞出并消失
        val scaleY = (cy + bgElement.radius)
        // The rocket flies from cy + radius to half its scaled height above the top edge; with cy
        // 500, radius 300 and scaled height 100, scaleLen is -850 and the final centerY is -50,
        // just out of view.
        val scaleLen = -rocketElement.getScaledHeight() * 0.5f - scaleY
        val rocketScaleAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 400        //动画的时间（毫秒数）
            interpolator = AccelerateInterpolator()   //插值器：描述动画效果
            // Waits until the 200 ms text fade is over, then rises and fades out over 400 ms.
            startDelay = 200
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                rocketElement.apply {
                    centerY = scaleY + scaleLen * value
                    alpha = 1 - value
                }
                invalidate()
            }
        }

        val set = AnimatorSet()
        // Builder.after makes the text, circle and rocket-exit animators wait until both the
        // countdown and the rotation finish; nothing orders those two, so they run side by side
        // for 3.2 s.
        set.play(textTranslationAnimator).with(bgAnimator).with(rocketScaleAnimator)
            .after(digitTextAnimator)
            .after(rocketRotationAnimator)
        set.start()
        animators.add(set)
    }
}
