/*
 * Runs the optional callback when invoked, skipping it if null, without reading the guide dialog.
 */
package app.broadcast

import app.dialog.GuideDialog

class RunIfGuideDialog(private val callback: (() -> Unit)?) : Function1<GuideDialog, Unit> {
    override fun invoke(p: GuideDialog) {
        callback?.invoke()
    }
}
