/*
 * Shows a bottom sheet of actions for one vault audio item. newInstance packs the SMedia into the
 * arguments and shows the dialog; onCreate rebuilds an SMedia from those arguments, and
 * onViewCreated wires the rows before filling in the name and which rows are visible. The play,
 * share, revert and delete callbacks are held in plain fields set through the setters. They belong
 * to this instance only and do not travel with the arguments if the fragment is recreated.
 */
package app.audio.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import com.alvato.applock.R.id as ViewIds
import app.dialog.BottomSheetBaseDialog
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.toBundle

class AudioOptionsDialog: BottomSheetBaseDialog() {
    private var onPlay: (() -> Unit)? = null
    private var onShare: (() -> Unit)? = null
    private var onRevert: (() -> Unit)? = null
    private var onDelete: (() -> Unit)? = null
    /**
     * Starts as SMedia.empty() and is replaced in onCreate, so updateUi reads the model built from
     * the arguments.
     */
    private var media = SMedia.empty()

    private fun updateUi() {
        requireView().findViewById<TextView>(ViewIds.txvName).text = media.audioName
        // Play and revert are shown only when isLocalExist reports the file for this context; the
        // name, share, delete and cancel rows stay as laid out.
        if (media.isLocalExist(attachContext())) {
            requireView().findViewById<TextView>(ViewIds.txvPlay).isVisible = true
            requireView().findViewById<TextView>(ViewIds.txvRevert).isVisible = true
        } else {
            requireView().findViewById<TextView>(ViewIds.txvPlay).isVisible = false
            requireView().findViewById<TextView>(ViewIds.txvRevert).isVisible = false
        }
    }

    private fun bindClickListeners() {
        requireView().findViewById<TextView>(ViewIds.txvPlay).setOnClickListener {
            // Each row dismisses through dismissSilently before invoking its callback, and a null
            // callback just closes the sheet.
            dismissSilently()
            onPlay?.invoke()
        }
        requireView().findViewById<TextView>(ViewIds.txvShare).setOnClickListener {
            dismissSilently()
            onShare?.invoke()
        }
        requireView().findViewById<TextView>(ViewIds.txvRevert).setOnClickListener {
            dismissSilently()
            onRevert?.invoke()
        }
        requireView().findViewById<TextView>(ViewIds.txvDelete).setOnClickListener {
            dismissSilently()
            onDelete?.invoke()
        }
        requireView().findViewById<TextView>(ViewIds.txvCancel).setOnClickListener {
            dismissSilently()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // newInstance needs an accessible no-argument constructor on SMedia and throws otherwise;
        // the fresh instance's field values decide how each field is read below.
        val model = SMedia::class.java.newInstance()
        // Restores each primitive or String field of the model from the arguments by reflection
        if (args != null) {
            for (field in model.javaClass.declaredFields) {
                field.isAccessible = true
                // The type test is on the field's current value, so a field that is null on the
                // fresh instance, or is neither primitive nor String, matches no branch and keeps
                // its default. A missing key gives 0 or false for primitives and an empty String
                // for strings; for example an Int field named x with no key x becomes 0.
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
        return inflater.inflate(R.layout.dialog_audio_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
        updateUi()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(manager: FragmentManager, media: SMedia): AudioOptionsDialog {
            return AudioOptionsDialog().apply {
                // The dialog is shown straight away, so callers attach callbacks with the setters
                // on the returned instance.
                this.arguments = media.toBundle()
            }.also {
                it.show(manager, "")
            }
        }
    }

    fun setOnPlay(block: (() -> Unit)?) {
        this.onPlay = block
    }

    fun setOnShare(block: (() -> Unit)?) {
        this.onShare = block
    }

    fun setOnRevert(block: (() -> Unit)?) {
        this.onRevert = block
    }

    fun setOnDelete(block: (() -> Unit)?) {
        this.onDelete = block
    }
}
