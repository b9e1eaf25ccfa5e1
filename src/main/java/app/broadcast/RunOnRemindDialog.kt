/*
 * Runs the non-null callback on every invocation without reading the remind dialog passed in.
 */
package app.broadcast

import app.dialog.AlertRemindDialog

class RunOnRemindDialog(private val callback: () -> Unit) : Function1<AlertRemindDialog, Unit> {
    override fun invoke(p: AlertRemindDialog) {
        callback()
    }
}
