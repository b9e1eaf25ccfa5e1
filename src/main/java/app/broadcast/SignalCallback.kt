/*
 * Runs the stored action on handle; the AlertWarnDialog argument goes unused.
 */
package app.broadcast

import app.dialog.AlertWarnDialog

internal class SignalCallback(private val action: () -> Unit) {
    fun handle(dialog: AlertWarnDialog) {
        action()
    }
}
