/*
 * Shows a rename prompt for an album. The current name travels in the fragment arguments, is
 * restored in onCreate and is filled into the edit field once the view exists. The TextWatcher
 * keeps the confirm button enabled only for a non-empty name that differs from the original.
 * Confirming by the button or the keyboard's GO action dismisses the dialog and then hands the
 * text to the listener set through setOnConfirmListener.
 */
package app.ui.photo

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.alvato.applock.R.id as ViewIds
import app.dialog.TransparentDialogBase
import com.blankj.utilcode.util.KeyboardUtils
import com.alvato.applock.R
import com.alvato.support.core.exts.getTextSafe
import com.alvato.support.core.exts.moveCursorToLast

class AlbumRenameDialog : TransparentDialogBase(), TextWatcher {

    companion object {
        /**
         * Stores the name under EXTRA_NAME so onCreate can read it back, then shows the dialog and
         * returns it so the caller can attach a confirm listener.
         */
        fun show(manager: FragmentManager, name: String): AlbumRenameDialog {
            val dlg = AlbumRenameDialog()
            dlg.arguments = Bundle().apply {
                putString("EXTRA_NAME", name)
            }
            dlg.show(manager, "")
            return dlg
        }
    }

    private var initialName: String = ""
    private var confirmListener: ((name: String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments or a missing key leave initialName empty.
        arguments?.let {
            initialName = it.getString("EXTRA_NAME", "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_album_rename, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindListeners()
    }

    private fun bindListeners() {
        requireView().findViewById<TextView>(ViewIds.txvCancel).setOnClickListener {
            dismissSafely()
        }
        requireView().findViewById<TextView>(ViewIds.txvConfirm).setOnClickListener {
            confirmFromEditor()
        }

        // The text is set before the watcher is added, so this fill does not run afterTextChanged;
        // until the first edit, the confirm button keeps the state it has in the layout.
        requireView().findViewById<EditText>(ViewIds.edtName).setText(initialName)
        requireView().findViewById<EditText>(ViewIds.edtName).moveCursorToLast()
        requireView().findViewById<EditText>(ViewIds.edtName).addTextChangedListener(this)
        // Returning true consumes every editor action, not only GO. GO gets the same empty check
        // as the confirm button but not the unchanged-name check.
        requireView().findViewById<EditText>(ViewIds.edtName).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                confirmFromEditor()
            }
            true
        }

        // Open the keyboard once the dialog has settled
        postDelayed(1, 300L) {
            KeyboardUtils.showSoftInput(requireView().findViewById<EditText>(ViewIds.edtName))
        }
    }

    override fun dismissSafely() {
        // Hides the keyboard before the base dismissal runs, while the edit field is still
        // reachable through the view.
        KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(ViewIds.edtName))
        super.dismissSafely()
    }

    fun setOnConfirmListener(block: ((name: String) -> Unit)?) {
        this.confirmListener = block
    }

    override fun isBackBlocked(): Boolean {
        return true
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val text = requireView().findViewById<EditText>(ViewIds.edtName).getTextSafe()
        // For example, with the original name Trip, typing Trips enables confirm, erasing back to
        // Trip disables it, and clearing the field disables it too.
        if (text == initialName) {
            requireView().findViewById<TextView>(ViewIds.txvConfirm).isEnabled = false
        } else {
            requireView().findViewById<TextView>(ViewIds.txvConfirm).isEnabled = text.isNotEmpty()
        }
    }

    private fun confirmFromEditor() {
        val text = requireView().findViewById<EditText>(ViewIds.edtName).getTextSafe()
        if (text.isEmpty()) return
        // Dismissing first hides the keyboard before the listener receives the name.
        dismissSafely()

        confirmListener?.invoke(text)
    }
}
