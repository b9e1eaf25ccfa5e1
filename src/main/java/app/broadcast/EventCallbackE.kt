/*
 * Runs the stored action on handle; the AlertRemindDialog argument goes unused.
 */
package app.broadcast

import app.dialog.AlertRemindDialog

internal class EventCallbackE(private val action: () -> Unit) {
    fun handle(dialog: AlertRemindDialog) {
        action()
    }
}
