/*
 * Lets a coroutine wait for an Animator to finish. The constructor adds the waiter as a listener,
 * so it records whether the animation was cancelled and whether it has ended. awaitEnd() finishes
 * a running animation by cancelling it, then suspends until the end callback fires. A shared
 * waiter around a NullAnimator stands in where there is no real animation.
 */
package app.animation

import android.animation.Animator
import kotlinx.coroutines.CompletableDeferred

class AnimatorWaiter(val animator: Animator): Animator.AnimatorListener {

    companion object {

        /**
         * Shared instance whose animator is never started, so awaitEnd() on it returns at once.
         */
        private val NULL_WAITER = AnimatorWaiter(NullAnimator())

        fun getNullWaiter(): AnimatorWaiter {
            return NULL_WAITER
        }

    }

    init {
        animator.addListener(this)
    }

    private var endAction: (() -> Unit)? = null

    val hasEnded: Boolean
        get() = ended

    private var cancelled = false
    private var ended = false

    // Public

    suspend fun awaitEnd() {
        // Local deferred, separate from the ended field it shadows.
        val ended = CompletableDeferred<Int>()

        // The null waiter, never started and already ended animations complete at once.
        if (this != NULL_WAITER && !hasEnded && animator.isStarted) {
            // Temporary listener that completes the deferred once cancel() delivers the end
            // callback.
            val endListener = object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // This also removes the waiter itself, so the animator keeps no listeners
                    // after the wait.
                    animator.removeAllListeners()
                    ended.complete(0)
                }
                override fun onAnimationCancel(animation: Animator) {}
            }
            animator.addListener(endListener)
            animator.cancel()
        } else {
            ended.complete(0)
        }

        ended.await()
    }

    // AnimatorListener

    override fun onAnimationEnd(animation: Animator?) {
        ended = true

        // A cancelled animation still ends, but it skips the end action.
        if (cancelled) return

        endAction?.invoke()
    }

    override fun onAnimationCancel(animation: Animator?) {
        cancelled = true
    }

    override fun onAnimationStart(animation: Animator?) {}
    override fun onAnimationRepeat(animation: Animator?) {}

}
