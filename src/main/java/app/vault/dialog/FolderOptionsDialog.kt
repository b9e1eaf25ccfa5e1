/*
 * Shows a bottom sheet of actions for one album: Open, Rename, Delete and Cancel. show() packs the
 * album into the fragment arguments, onCreate rebuilds an SAlbum from them by reflection, and
 * onViewCreated wires the buttons and fills in the name once the views exist. Each action
 * dismisses the sheet and then runs the matching callback, which the caller sets on the returned
 * instance.
 */
package app.vault.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.dialog.BottomSheetBaseDialog
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.toBundle
import kotlinx.android.synthetic.main.dialog_folder_options.*

class FolderOptionsDialog : BottomSheetBaseDialog() {

    companion object {

        /**
         * The album goes into the arguments and is read back in onCreate; callbacks are read only
         * at click time, so setting them on the returned dialog after show() still works.
         */
        fun show(manager: FragmentManager, album: SAlbum): FolderOptionsDialog {
            return FolderOptionsDialog().apply {
                arguments = album.toBundle()
                show(manager, "")
            }
        }
    }

    // Replaced in onCreate, before any view reads it.
    private var album = SAlbum.create()

    // Callback
    private var onOpenCallback: (() -> Unit)? = null
    private var onRenameCallback: (() -> Unit)? = null
    private var onDeleteCallback: (() -> Unit)? = null

    fun setDeleteCallback(block: (() -> Unit)?) {
        onDeleteCallback = block
    }

    fun setOpenCallback(block: (() -> Unit)?) {
        onOpenCallback = block
    }

    fun setRenameCallback(block: (() -> Unit)?) {
        onRenameCallback = block
    }

    // Default albums hide Rename and Delete, leaving only Open and Cancel.
    private fun updateViews() {
        txvName.text = album.getName(attachContext())

        if (album.isDefault()) {
            txvRename.visibility = View.GONE
            txvDelete.visibility = View.GONE
        } else {
            txvRename.visibility = View.VISIBLE
            txvDelete.visibility = View.VISIBLE
        }
    }

    private fun setupListeners() {
        // Each action dismisses first and then invokes its callback; with no callback set, the tap
        // only closes the sheet.
        txvOpen.setOnClickListener {
            dismissSilently()
            onOpenCallback?.invoke()
        }

        txvRename.setOnClickListener {
            dismissSilently()
            onRenameCallback?.invoke()
        }

        txvDelete.setOnClickListener {
            dismissSilently()
            onDeleteCallback?.invoke()
        }

        txvCancel.setOnClickListener {
            dismissSilently()
        }
    }

    // ==================================================
    // Override
    // ==================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rebuild the album by copying each declared instance field from the arguments; the static
        // constants stay as they are
        val args = arguments
        val model = SAlbum::class.java.newInstance()
        if (args != null) {
            for (field in model.javaClass.declaredFields) {
                if (java.lang.reflect.Modifier.isStatic(field.modifiers)) continue
                field.isAccessible = true
                // The branch is picked by the field's current default value, so a field that
                // starts as null or as any other object type matches nothing and keeps its
                // default. A key missing from the arguments reads as 0 or false for primitives and
                // an empty string for strings; e.g. an Int field with no key becomes 0.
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
        // When the arguments are null, the album becomes this bare new instance rather than the
        // SAlbum.create() value it started with.
        album = model
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_folder_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreate has set the album, and only once the synthetic view references can
        // resolve against the inflated layout.
        setupListeners()
        updateViews()
    }
}
