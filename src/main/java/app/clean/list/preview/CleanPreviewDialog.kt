/*
 * Passes the text unchanged to MessageDialog.newInstance with the given manager, with no
 * formatting here.
 */
package app.clean.list.preview

import androidx.fragment.app.FragmentManager
import app.dialog2.MessageDialog

/**
 * Shows what a clean list row stands for: a file's path, or the paths of an app's files one per
 * line.
 */
object CleanPreviewDialog {
    fun show(manager: FragmentManager, text: String) {
        MessageDialog.newInstance(manager, text)
    }
}
