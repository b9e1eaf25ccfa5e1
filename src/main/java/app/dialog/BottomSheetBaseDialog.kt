/*
 * Uses the translucent dark bottom-sheet theme when the dark-mode preference is on and the
 * parent's theme otherwise, and calls the empty clearViews hook after each view teardown.
 */
package app.dialog

import app.broadcast.AppPreferences
import app.dialog2.BaseBottomSheetDialog
import com.alvato.applock.R

abstract class BottomSheetBaseDialog : BaseBottomSheetDialog() {

    override fun getThemeRes(): Int {
        return if (AppPreferences.getThemeDarkMode()) {
            R.style.AppDarkTheme_BottomSheetDialog_Translucent
        } else {
            super.getThemeRes()
        }
    }

    override fun clearViews() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
