/*
 * Runs the non-null callback on every invocation without reading the warn dialog passed in.
 */
package app.broadcast

import app.dialog.AlertWarnDialog

class RunOnWarnDialog(private val callback: () -> Unit) : Function1<AlertWarnDialog, Unit> {
    override fun invoke(p: AlertWarnDialog) {
        callback()
    }
}
