/*
 * Shows a confirm/cancel dialog whose title, message and button labels travel in the fragment
 * arguments. newInstance stores them and shows the dialog, onCreate copies them into fields, and
 * onViewCreated binds them through bindViews. Empty strings hide the title, the message and the
 * cancel button, and with no cancel button the confirm button is re-anchored and restyled. Clicks
 * go to the open onCancel and onConfirm, which dismiss and then call the in-memory callbacks, so
 * subclasses can change button behaviour by overriding those two methods.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.FragmentManager
import com.alvato.applock.R.id as ViewIds
import com.alvato.applock.R

open class AlertRemindDialog : TransparentDialogBase() {
    companion object {
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_MESSAGE = "EXTRA_MESSAGE"
        private const val EXTRA_CANCEL = "EXTRA_CANCEL"
        private const val EXTRA_CONFIRM = "EXTRA_CONFIRM"

        /**
         * Shows the dialog at once with an empty tag and returns it. The callbacks are only read
         * on click, so setting them on the returned instance is enough. Every text defaults to
         * empty, which hides the matching view except the confirm button.
         */
        fun newInstance(
            manager: FragmentManager,
            title: String = "",
            message: CharSequence = "",
            cancelText: String = "",
            confirmText: String = ""
        ): AlertRemindDialog {
            val dialog = AlertRemindDialog()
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

    /**
     * Kept only in memory and not in the arguments, so a dialog that the FragmentManager recreates
     * from its arguments has no callback.
     */
    private var cancelCallback: ((AlertRemindDialog) -> Unit)? = null
    fun setCancelCallback(block: ((AlertRemindDialog) -> Unit)?) {
        this.cancelCallback = block
    }

    private var confirmCallback: ((AlertRemindDialog) -> Unit)? = null
    fun setConfirmCallback(block: ((AlertRemindDialog) -> Unit)?) {
        this.confirmCallback = block
    }

    private var title: String = ""
    private var message: CharSequence = ""
    private var cancelText: String = ""
    private var confirmText: String = ""

    /**
     * Dismisses first and then passes this dialog to the callback.
     */
    protected open fun onCancel() {
        dismissSafely()
        cancelCallback?.invoke(this)
    }

    protected open fun onConfirm() {
        // Unlike onCancel, confirm also calls setActive(false) before dismissing.
        setActive(false)
        dismissSafely()
        confirmCallback?.invoke(this)
    }

    private fun bindViews() {
        // requireView throws unless the view exists, so bindViews must run from onViewCreated or
        // later.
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
            onCancel()
        }
        if (cancelText.isEmpty()) {
            txvCancel.visibility = View.GONE
        } else {
            txvCancel.visibility = View.VISIBLE
        }

        // The confirm button stays visible even when confirmText is empty.
        val txvConfirm = requireView().findViewById<TextView>(ViewIds.txvConfirm)
        txvConfirm.text = confirmText
        txvConfirm.setOnClickListener {
            onConfirm()
        }

        // Without a cancel button the confirm button spans to the parent's left edge
        if (cancelText.isEmpty()) {
            txvConfirm.setBackgroundResource(R.drawable.btn_dialog_bottom_selector)

            ConstraintSet().run {
                val layout = requireView().findViewById<ConstraintLayout>(ViewIds.contentLayout)
                // clone copies the inflated constraints. Clearing LEFT before connect drops the
                // old left anchor, so the parent edge is the only one.
                clone(layout)
                clear(R.id.txvConfirm, ConstraintSet.LEFT)
                connect(R.id.txvConfirm, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)

                applyTo(layout)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getString with a default gives "" when the key is missing or its value is null, so
            // these fields are never null.
            title = it.getString(EXTRA_TITLE, "")
            message = it.getCharSequence(EXTRA_MESSAGE, "")
            cancelText = it.getString(EXTRA_CANCEL, "")
            confirmText = it.getString(EXTRA_CONFIRM, "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_alert_remind, container, false)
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
