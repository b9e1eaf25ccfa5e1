/*
 * Runs the stored callback only when the given dialog fragment's isActive returns true, and
 * otherwise does nothing.
 */
package app.broadcast

import app.dialog2.BaseDialogFragment

class RunIfCheckPassed(private val callback: () -> Unit) : Function1<BaseDialogFragment, Unit> {
    override fun invoke(p: BaseDialogFragment) {
        if (p.isActive()) {
            callback()
        }
    }
}
