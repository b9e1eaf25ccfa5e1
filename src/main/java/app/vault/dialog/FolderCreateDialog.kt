/*
 * Asks the user for a folder name in a transparent dialog and hands the non-empty text to a
 * callback. onViewCreated binds the buttons and the keyboard's Go action. It also binds a
 * TextWatcher that keeps Confirm enabled only while the field has text, then raises the soft
 * keyboard later. Confirm and Go both go through submitName. submitName dismisses the dialog,
 * which first hides the keyboard, and then invokes the callback.
 */
package app.vault.dialog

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

class FolderCreateDialog: TransparentDialogBase(), TextWatcher {
    companion object {
        fun show(manager: FragmentManager): FolderCreateDialog {
            val dlg = FolderCreateDialog()
            dlg.show(manager, "")
            return dlg
        }
    }

    /**
     * Held only in this field, so it must be set on the instance returned by show. A recreated
     * instance has it null, and a submit then only dismisses.
     */
    private var onNameEntered:((String) ->Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_folder_create, container, false)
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
            submitName()
        }

        requireView().findViewById<EditText>(ViewIds.edtName).addTextChangedListener(this)

        // Returns true for every action, so the field consumes them all, but only IME_ACTION_GO
        // submits.
        requireView().findViewById<EditText>(ViewIds.edtName).setOnEditorActionListener { v, actionId,_ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submitName()
            }
            return@setOnEditorActionListener true
        }

        // Raises the soft keyboard for the name field through the base class's postDelayed rather
        // than right away.
        postDelayed(1, 300L) {
            KeyboardUtils.showSoftInput(requireView().findViewById<EditText>(ViewIds.edtName))
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        // Recomputed after each edit; before the first edit, Confirm's enabled state is whatever
        // the layout declares.
        requireView().findViewById<TextView>(ViewIds.txvConfirm).isEnabled = requireView().findViewById<EditText>(ViewIds.edtName).getTextSafe().isNotEmpty()
    }

    override fun isBackBlocked(): Boolean {
        // Always reports back presses as blocked to the base class.
        return true
    }

    override fun dismissSafely() {
        // The keyboard is hidden while the view still exists, before the base dismissal runs.
        KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(ViewIds.edtName))
        super.dismissSafely()
    }

    private fun submitName() {
        val name = requireView().findViewById<EditText>(ViewIds.edtName).getTextSafe()
        // Checked again here because the Go action reaches this path regardless of whether Confirm
        // is enabled.
        if (name.isEmpty()) return

        // Dismissal, and with it hiding the keyboard, comes before the callback receives the name.
        dismissSafely()
        onNameEntered?.invoke(name)
    }

    fun setOnNameEntered(block:((String)->Unit)?) {
        this.onNameEntered = block
    }
}
