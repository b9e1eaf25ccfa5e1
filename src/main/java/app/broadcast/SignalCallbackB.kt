/*
 * Runs the stored action on handle; the AlertWarnDialog argument goes unused.
 */
package app.broadcast

import app.dialog.AlertWarnDialog

internal class SignalCallbackB(private val action: () -> Unit) {
    fun handle(dialog: AlertWarnDialog) {
        action()
    }
}
