/*
 * Builds a new ScanningDrawable on each invoke, using the given ScanningMenuButton's context.
 */
package com.alvato.applock.widget.common

internal class ScanningDrawableFactory(private val button: ScanningMenuButton) : () -> ScanningDrawable {
    override fun invoke(): ScanningDrawable {
        return ScanningDrawable(button.context)
    }
}
