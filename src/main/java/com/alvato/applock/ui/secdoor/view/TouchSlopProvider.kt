/*
 * Reads the system's scaled touch slop, in pixels, for the guide view's context.
 */
package com.alvato.applock.ui.secdoor.view

import android.view.ViewConfiguration

internal class TouchSlopProvider(private val guideView: SecdoorGuideView): () -> Int {
    override fun invoke(): Int {
        return ViewConfiguration.get(guideView.context).scaledTouchSlop
    }
}
