/*
 * Looks up the vibrator system service through the guide view's context and returns null when the
 * service is missing or is not a Vibrator, so callers must check for null.
 */
package com.alvato.applock.ui.secdoor.view

import android.content.Context
import android.os.Vibrator

internal class VibratorProvider(private val guideView: SecdoorGuideView) : () -> Vibrator? {
    override fun invoke(): Vibrator? {
        val vibrator = guideView.context.getSystemService(Context.VIBRATOR_SERVICE)
        if (vibrator is Vibrator) {
            return vibrator
        }
        return null
    }

}
