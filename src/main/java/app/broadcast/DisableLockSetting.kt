/*
 * Stops any dialog fragment it is applied to from being cancelled by the back key.
 */
package app.broadcast

import app.dialog2.BaseDialogFragment

object DisableLockSetting : Function1<BaseDialogFragment, Unit> {
    override fun invoke(p: BaseDialogFragment) {
        p.setCancelableOnBack(false)
    }
}
