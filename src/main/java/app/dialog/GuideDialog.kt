/*
 * Shows a two-text guide dialog. newInstance puts the summary and the message in the arguments and
 * shows the dialog, onCreate reads them back, and bindViews fills the dialog_pms_guide layout once
 * the view exists. Cancel only dismisses, while confirm dismisses and then runs the optional
 * callback.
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

class GuideDialog : TransparentDialogBase() {

    companion object {
        private const val EXTRA_SUMMARY = "EXTRA_SUMMARY"
        private const val EXTRA_MESSAGE = "EXTRA_MESSAGE"

        /**
         * Both texts are required and are shown as given, even when empty. The dialog is shown
         * with an empty tag before it is returned.
         */
        fun newInstance(manager: FragmentManager, summary: String, message: CharSequence): GuideDialog {
            val dialog = GuideDialog()
            val bundle = Bundle().apply {
                putString(EXTRA_SUMMARY, summary)
                putCharSequence(EXTRA_MESSAGE, message)
            }
            dialog.arguments = bundle
            dialog.show(manager, "")
            return dialog
        }
    }

    private var summary = ""
    private var message: CharSequence = ""

    /**
     * Kept in memory only. It is read on the confirm click, so it can be set after newInstance
     * returns.
     */
    private var confirmCallback: ((GuideDialog) -> Unit)? = null
    fun setConfirmCallback(block: ((GuideDialog) -> Unit)?) {
        this.confirmCallback = block
    }

    private fun bindViews() {
        val txvSummary = requireView().findViewById<TextView>(ViewIds.txvSummary)
        txvSummary.text = summary

        val txvMessage = requireView().findViewById<TextView>(ViewIds.txvMessage)
        txvMessage.text = message

        // Cancel has no callback of its own.
        requireView().findViewById<TextView>(ViewIds.txvCancel).setOnClickListener {
            dismissSafely()
        }

        requireView().findViewById<TextView>(ViewIds.txvConfirm).setOnClickListener {
            dismissSafely()
            confirmCallback?.invoke(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key leaves "" in the field.
            summary = it.getString(EXTRA_SUMMARY, "")
            message = it.getCharSequence(EXTRA_MESSAGE, "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_pms_guide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews()
    }

    override fun clearViews() {
    }

    /**
     * clearViews runs after the superclass teardown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
