/*
 * Shows a bottom-sheet menu for one SMedia item and lets the host react to open, share, revert,
 * details or cancel. The companion show packs the media into the arguments bundle, and onCreate
 * rebuilds it by reflection. onViewCreated first wires the rows and then fills them from that
 * rebuilt copy. Callers attach behavior through the setters on the returned instance. Every action
 * row dismisses the sheet first and then runs its callback, if one was set.
 */
package app.vault.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.alvato.applock.R.id as ViewIds
import app.dialog.BottomSheetBaseDialog
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.toBundle

class FileOptionsDialog : BottomSheetBaseDialog() {
    companion object {
        /**
         * Shows with an empty tag; the returned dialog is the instance callers give their action
         * blocks to.
         */
        fun show(manager: FragmentManager, media: SMedia): FileOptionsDialog {
            val dlg = FileOptionsDialog()
            dlg.arguments = media.toBundle()
            dlg.show(manager, "")
            return dlg
        }
    }

    /**
     * The four callbacks live only in fields, not in the arguments. An instance recreated by the
     * FragmentManager has them null, and those rows then only dismiss.
     */
    private var onOpenAction:(()->Unit)? = null
    private var onShareAction:(()->Unit)? = null
    private var onRevertAction:(()->Unit)? = null
    private var onDetailsAction:(()->Unit)? = null
    /**
     * Placeholder until onCreate replaces it with the copy rebuilt from the arguments.
     */
    private var media: SMedia = SMedia.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Rebuild the media from the arguments, matching bundle keys to field names
        val args = arguments
        // The default value of each declared field on a fresh instance picks the Bundle getter. A
        // field whose default is null, or not one of the listed types, keeps its default. A
        // missing key reads as 0 or false for primitives and as an empty string, not null, for
        // strings. newInstance needs a reachable no-argument constructor.
        val model = SMedia::class.java.newInstance()
        if (args != null) {
            for (field in model.javaClass.declaredFields) {
                field.isAccessible = true
                when (field.get(model)) {
                    is Byte -> field.setByte(model, args.getByte(field.name))
                    is Double -> field.setDouble(model, args.getDouble(field.name))
                    is Short -> field.setShort(model, args.getShort(field.name))
                    is Float -> field.setFloat(model, args.getFloat(field.name))
                    is Int -> field.setInt(model, args.getInt(field.name))
                    is Long -> field.setLong(model, args.getLong(field.name))
                    is Boolean -> field.setBoolean(model, args.getBoolean(field.name))
                    is String -> field.set(model, args.getString(field.name, ""))
                }
            }
        }
        media = model
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_file_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clicks are bound before updateViews hides rows; a hidden row keeps its listener but
        // can't be tapped.
        bindClicks()
        updateViews()
    }

    private fun updateViews() {
        requireView().findViewById<TextView>(ViewIds.txvName).text = media.displayName
        // Open and Revert show only when isLocalExist is true for the attached context; Share,
        // Details and Cancel keep the visibility the layout gives them.
        if (media.isLocalExist(attachContext())) {
            requireView().findViewById<TextView>(ViewIds.txvOpen).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.txvRevert).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(ViewIds.txvOpen).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.txvRevert).visibility = View.GONE
        }
    }

    private fun bindClicks() {
        // Each action row calls dismissSilently before its callback, so the callback runs after
        // the sheet has been asked to close.
        requireView().findViewById<TextView>(ViewIds.txvOpen).setOnClickListener {
            dismissSilently()
            onOpenAction ?.invoke()
        }

        requireView().findViewById<TextView>(ViewIds.txvShare).setOnClickListener {
            dismissSilently()
            onShareAction ?.invoke()
        }

        requireView().findViewById<TextView>(ViewIds.txvRevert).setOnClickListener {
            dismissSilently()
            onRevertAction ?.invoke()
        }

        requireView().findViewById<TextView>(ViewIds.txvDetails).setOnClickListener {
            dismissSilently()
            onDetailsAction ?.invoke()
        }

        requireView().findViewById<TextView>(ViewIds.txvCancel).setOnClickListener {
            dismissSilently()
        }
    }

    /**
     * The setters can be called before or after show, since the fields are read only when a row is
     * clicked.
     */
    fun setOpenAction(block:(()->Unit)?) {
        this.onOpenAction = block
    }

    fun setShareAction(block:(()->Unit)?) {
        this.onShareAction = block
    }

    fun setRevertAction(block:(()->Unit)?) {
        this.onRevertAction = block
    }

    fun setDetailsAction(block:(()->Unit)?) {
        this.onDetailsAction = block
    }
}
