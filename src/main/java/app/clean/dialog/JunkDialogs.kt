/*
 * Shows the recent-clean message through MessageDialog, taking the text from the application's
 * resources rather than from the caller.
 */
package app.clean.dialog

import androidx.fragment.app.FragmentManager
import app.dialog2.MessageDialog
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp

/**
 * Shown instead of a new junk scan when junk was cleaned within the last five minutes.
 */
object JunkDialogs {
    fun show(manager: FragmentManager) {
        MessageDialog.newInstance(manager, GlobalApp.getInstance().getString(R.string.junk_clean_recent_msg))
    }
}
