/*
 * Animator that never runs and reports zero duration and start delay; its setters store nothing.
 */
package app.animation

import android.animation.Animator
import android.animation.TimeInterpolator

class NullAnimator: Animator() {

    override fun isRunning(): Boolean {
        return false
    }

    override fun setStartDelay(startDelay: Long) {}

    override fun setInterpolator(interpolator: TimeInterpolator?) {}

    override fun setDuration(duration: Long): Animator {
        return this
    }

    override fun getStartDelay(): Long { return 0L }

    override fun getDuration(): Long { return 0L }

}
