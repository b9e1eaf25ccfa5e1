/*
 * Asks for a new name in a text box prefilled with the current one. The confirm button's enabled
 * state tracks the text through the TextWatcher methods. Confirming, by button or by the IME Go
 * action, dismisses the dialog and then passes a non-empty name to the callback. dismissSafely is
 * overridden to hide the soft keyboard before the dialog closes.
 */
package app.vault.dialog

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.FragmentManager
import app.dialog.TransparentDialogBase
import com.blankj.utilcode.util.KeyboardUtils
import com.alvato.applock.R
import com.alvato.support.core.exts.getTextSafe
import com.alvato.support.core.exts.moveCursorToLast
import kotlinx.android.synthetic.main.dialog_folder_rename.*

class RenameFolderDialog : TransparentDialogBase(), TextWatcher {
    companion object {

        fun show(manager: FragmentManager, name: String): RenameFolderDialog {
            return RenameFolderDialog().apply {
                arguments = Bundle().apply {
                    putString("EXTRA_NAME", name)
                }
                show(manager, "")
            }
        }
    }

    private var originalName = ""

    private var onNameConfirmed: ((name: String) -> Unit)? = null

    fun setOnNameConfirmed(block: ((name: String) -> Unit)?) {
        onNameConfirmed = block
    }

    private fun confirmName() {
        val name = edtName.getTextSafe()
        // Only an empty name is refused here; the unchanged-name rule in afterTextChanged governs
        // the button alone, so the IME action can still confirm the original name.
        if (name.isEmpty()) {
            return
        }

        dismissSafely()
        onNameConfirmed?.invoke(name)
    }

    private fun setupViews() {
        txvCancel.setOnClickListener {
            dismissSafely()
        }

        txvConfirm.setOnClickListener {
            confirmName()
        }

        edtName.apply {
            // The text is set before the watcher is added, so this prefill does not run
            // afterTextChanged; the button keeps its layout state until the first edit.
            setText(originalName)
            moveCursorToLast()
            addTextChangedListener(this@RenameFolderDialog)
            // Returns true for every action, so the editor's default handling never runs; only
            // IME_ACTION_GO confirms.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    confirmName()
                }
                true
            }
        }

        // 延迟开空键盘
        postDelayed(1, 300L) {
            KeyboardUtils.showSoftInput(edtName)
        }
    }

    override fun dismissSafely() {
        // Hides the keyboard from edtName before the base dismissal, so Cancel and confirm both
        // close it.
        KeyboardUtils.hideSoftInput(edtName)
        super.dismissSafely()
    }

    // ==================================================
    // Override (TextWatcher)
    // ==================================================

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = edtName.getTextSafe()
        // With original "Photos": typing "Photos" disables confirm and "Photos2" enables it.
        // Clearing the box gives an empty text, which differs from the original but is empty, so
        // the button is disabled again.
        if (text == originalName) {
            txvConfirm.isEnabled = false
        } else {
            txvConfirm.isEnabled = text.isNotEmpty()
        }
    }

    // ==================================================
    // Override
    // ==================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Read before onViewCreated, where setupViews copies it into the text box.
            originalName = it.getString("EXTRA_NAME", "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_folder_rename, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun isBackBlocked(): Boolean {
        return true
    }
}
