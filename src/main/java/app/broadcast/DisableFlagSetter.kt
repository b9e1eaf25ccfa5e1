/*
 * Passes false to the given dialog's setCancelableOnBack; nothing else happens.
 */
package app.broadcast

import app.dialog2.BaseDialogFragment

internal object DisableFlagSetter {
    fun handle(dialog: BaseDialogFragment) {
        dialog.setCancelableOnBack(false)
    }
}
