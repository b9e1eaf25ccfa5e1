/*
 * Runs the non-null callback on every invocation, without reading the remind dialog it is given.
 */
package app.broadcast

import app.dialog.AlertRemindDialog

class RunOnRemindDialogNinth(private val callback: () -> Unit) : Function1<AlertRemindDialog, Unit> {
    override fun invoke(p: AlertRemindDialog) {
        callback()
    }
}
