/*
 * Shows a transparent dialog asking for a new album name and passes the entered text to the
 * listener set with setOnConfirmListener. The dialog is its own TextWatcher and updates the
 * Confirm button's enabled state after each edit. Both the Confirm button and the keyboard's Go
 * action route through submitName.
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

class CreateAlbumDialog : TransparentDialogBase(), TextWatcher {
    companion object {
        fun show(manager: FragmentManager): CreateAlbumDialog {
            return CreateAlbumDialog().also {
                it.show(manager, "")
            }
        }
    }

    private var onConfirmed: ((String) -> Unit)? = null

    fun setOnConfirmListener(listener: ((String) -> Unit)?) {
        onConfirmed = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_album_create, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
    }

    private fun setupViews() {
        requireView().findViewById<TextView>(ViewIds.txvCancel).setOnClickListener {
            dismissSafely()
        }
        requireView().findViewById<TextView>(ViewIds.txvConfirm).setOnClickListener {
            submitName()
        }

        val edtName = requireView().findViewById<EditText>(ViewIds.edtName)
        edtName.addTextChangedListener(this)
        // Returns true for every action, so the field consumes all editor actions, including ones
        // other than Go that do nothing here.
        edtName.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submitName()
            }
            true
        }

        // Open the keyboard on the name field after a short delay
        postDelayed(1, 300L) {
            KeyboardUtils.showSoftInput(requireView().findViewById<EditText>(ViewIds.edtName))
        }
    }

    override fun dismissSafely() {
        // The keyboard is hidden before super.dismissSafely, while requireView still has the view
        // to look up.
        KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(ViewIds.edtName))

        super.dismissSafely()
    }

    private fun submitName() {
        val edtName = requireView().findViewById<EditText>(ViewIds.edtName)
        val name = edtName.getTextSafe()
        // Only null or empty text is rejected: a name of two spaces passes and is sent unchanged.
        if (name.isNullOrEmpty()) {
            return
        }

        // Dismissal, which also hides the keyboard, comes before the listener receives the name.
        dismissSafely()
        onConfirmed?.invoke(name.toString())
    }

    /**
     * Returns true for every call, so the base class's back check always sees this dialog as
     * blocked, and the Cancel button dismisses it instead.
     */
    override fun isBackBlocked(): Boolean {
        return true
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        val txvConfirm = requireView().findViewById<TextView>(ViewIds.txvConfirm)
        val edtName = requireView().findViewById<EditText>(ViewIds.edtName)

        // Runs after every edit, so clearing the field disables Confirm and typing one character
        // enables it again.
        txvConfirm.isEnabled = edtName.getTextSafe().isNotEmpty()
    }
}
