/*
 * Shared Play task failure listener that only prints the exception's stack trace.
 */
package app.review

import com.google.android.gms.tasks.OnFailureListener

internal object FailureLogger : OnFailureListener {
    override fun onFailure(e: Exception) {
        e.printStackTrace()
    }
}
