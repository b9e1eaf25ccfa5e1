/*
 * Returns the viewEdge16dp dimension in pixels, which SecdoorGuideView uses lazily as the
 * background circle's centre and inset.
 */
package com.alvato.applock.ui.secdoor.view

import com.alvato.applock.R
import com.alvato.support.core.exts.getPixelSize

internal class OffsetProvider(private val guideView: SecdoorGuideView): () -> Int {
    override fun invoke(): Int {
        return guideView.context.getPixelSize(R.dimen.viewEdge16dp)
    }
}
