/*
 * Shows a warning dialog with the same arguments flow as the remind dialog. newInstance stores the
 * title, message and button labels in the arguments and shows the dialog, onCreate copies them
 * into fields, and bindViews fills the dialog_alert_warn layout from onViewCreated. An empty
 * title, message or cancel text hides that view, while the confirm button is always shown. Button
 * clicks reach the open onConfirm and onCancel handlers, which dismiss and then invoke an
 * in-memory callback.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.alvato.applock.R.id as ViewIds
import com.alvato.applock.R

open class AlertWarnDialog : TransparentDialogBase() {
    companion object {
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_MESSAGE = "EXTRA_MESSAGE"
        private const val EXTRA_CANCEL = "EXTRA_CANCEL"
        private const val EXTRA_CONFIRM = "EXTRA_CONFIRM"

        /**
         * Unlike in the remind dialog, all four texts are required here, but passing "" still
         * hides the title, the message or the cancel button. The dialog is shown with an empty tag
         * before it is returned.
         */
        fun newInstance(
            manager: FragmentManager,
            title: String,
            message: CharSequence,
            cancelText: String,
            confirmText: String
        ): AlertWarnDialog {
            val dialog = AlertWarnDialog()
            val bundle = Bundle().apply {
                putString(EXTRA_TITLE, title)
                putCharSequence(EXTRA_MESSAGE, message)
                putString(EXTRA_CANCEL, cancelText)
                putString(EXTRA_CONFIRM, confirmText)
            }
            dialog.arguments = bundle
            dialog.show(manager, "")
            return dialog
        }
    }

    private var confirmCallback: ((AlertWarnDialog) -> Unit)? = null

    /**
     * Set through setCancelCallback and kept only in memory, so it does not survive the dialog
     * being recreated from its arguments.
     */
    private var cancelCallback: ((AlertWarnDialog) -> Unit)? = null
    fun setCancelCallback(block: ((AlertWarnDialog) -> Unit)?) {
        this.cancelCallback = block
    }

    private var title: String = ""
    private var message: CharSequence = ""
    private var cancelText: String = ""
    private var confirmText: String = ""

    protected open fun onConfirm() {
        dismissSafely()
        confirmCallback?.invoke(this)
    }

    protected open fun onCancel() {
        // Only onCancel calls setActive(false) before dismissing; onConfirm just dismisses.
        setActive(false)
        dismissSafely()
        cancelCallback?.invoke(this)
    }

    private fun bindViews() {
        // Each lookup goes through requireView, so this only works once onCreateView has returned
        // a view.
        val txvTitle = requireView().findViewById<TextView>(ViewIds.txvTitle)
        if (title.isEmpty()) {
            txvTitle.visibility = View.GONE
        } else {
            txvTitle.visibility = View.VISIBLE
            txvTitle.text = title
        }

        val txvMessage = requireView().findViewById<TextView>(ViewIds.txvMessage)
        if (message.isEmpty()) {
            txvMessage.visibility = View.GONE
        } else {
            txvMessage.visibility = View.VISIBLE
            txvMessage.text = message
        }

        val txvCancel = requireView().findViewById<TextView>(ViewIds.txvCancel)
        txvCancel.text = cancelText
        txvCancel.setOnClickListener {
            onConfirm()
        }
        if (cancelText.isEmpty()) {
            txvCancel.visibility = View.GONE
        } else {
            txvCancel.visibility = View.VISIBLE
        }

        // Nothing is re-anchored here, so the confirm button keeps its layout position whether or
        // not cancel is shown.
        val txvConfirm = requireView().findViewById<TextView>(ViewIds.txvConfirm)
        txvConfirm.text = confirmText
        txvConfirm.setOnClickListener {
            onCancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Missing keys fall back to "", which bindViews treats as hidden.
            title = it.getString(EXTRA_TITLE, "")
            message = it.getCharSequence(EXTRA_MESSAGE, "")
            cancelText = it.getString(EXTRA_CANCEL, "")
            confirmText = it.getString(EXTRA_CONFIRM, "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_alert_warn, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews()
    }

    override fun clearViews() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
