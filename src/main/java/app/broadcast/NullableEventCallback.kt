/*
 * Invokes the stored action on handle if it is non-null; otherwise it does nothing.
 */
package app.broadcast

import app.dialog.AlertRemindDialog

internal class NullableEventCallback(private val action: (() -> Unit)?) {
    fun handle(dialog: AlertRemindDialog) {
        action?.invoke()
    }
}
