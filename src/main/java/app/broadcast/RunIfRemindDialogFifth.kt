/*
 * Runs the optional callback on each invocation, does nothing when it is null, and never reads the
 * remind dialog.
 */
package app.broadcast

import app.dialog.AlertRemindDialog

class RunIfRemindDialogFifth(private val callback: (() -> Unit)?) : Function1<AlertRemindDialog, Unit> {
    override fun invoke(p: AlertRemindDialog) {
        callback?.invoke()
    }
}
