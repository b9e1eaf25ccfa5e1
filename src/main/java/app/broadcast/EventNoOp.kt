/*
 * Accepts an AlertRemindDialog in handle and does nothing with it.
 */
package app.broadcast

import app.dialog.AlertRemindDialog

internal object EventNoOp {
    fun handle(dialog: AlertRemindDialog) {
    }
}
