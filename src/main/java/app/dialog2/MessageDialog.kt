/*
 * Dialog that shows one text message. newInstance puts the text in the arguments and shows the
 * dialog at once. onCreate reads the text back from the arguments, onCreateView inflates the
 * shared layout, and onViewCreated puts the text into it. findCachedViewById caches lookups in its
 * own map, which clearViews() empties when the view is destroyed.
 */
package app.dialog2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.alvato.applock.R

open class MessageDialog : BaseDialogFragment() {

    companion object {

        const val EXTRA_MESSAGE = "EXTRA_MESSAGE"

        fun newInstance(manager: FragmentManager, message: String): MessageDialog {
            return MessageDialog().also {
                it.arguments = Bundle().apply { putString(EXTRA_MESSAGE, message) }
                // Shown with an empty tag, so the fragment cannot be found again by tag.
                it.show(manager, "")
            }
        }

    }

    /**
     * Stays empty when there are no arguments or no message key.
     */
    private var message = ""

    // Private

    private fun bindMessage() {
        (findCachedViewById(R.id.txvMessage) as TextView).apply {
            text = message
        }
    }

    // Overrides

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            message = it.getString(EXTRA_MESSAGE, "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_base, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the view exists, because findCachedViewById reads getView().
        bindMessage()
    }

    /**
     * Looks the view up in the dialog's view once and keeps it until clearViews() is called.
     */
    open fun findCachedViewById(id: Int): View? {
        if (views2 == null) {
            views2 = HashMap()
        }
        // A null stored for a missing view counts as a miss, so that id is looked up again on the
        // next call.
        var view = views2!![id]
        if (view == null) {
            // Returns null before the view is created or after it is destroyed, and caches nothing
            // then.
            val root = getView() ?: return null
            view = root.findViewById(id)
            views2!![id] = view
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun clearViews() {
        // Clears this class's own map; the base class's views map is private and separate.
        views2?.clear()
    }

    private var views2: HashMap<Int, View?>? = null

}
