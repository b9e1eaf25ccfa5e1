/*
 * Shows a dialog with the details of one audio item. newInstance writes the SMedia into the
 * fragment arguments and shows the dialog at once. onCreate rebuilds an SMedia from those
 * arguments by reflection and stores it in media. onViewCreated then sets up the click handlers
 * and fills the views from that rebuilt copy. This order matters: media must be replaced in
 * onCreate before bindMediaInfo reads it, or the dialog would show the defaults from
 * SMedia.create().
 */
package app.audio.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.dialog.TransparentDialogBase
import app.helper.AppKit
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.keepContext
import com.alvato.support.core.exts.toBundle

class AudioInfoDialog : TransparentDialogBase() {
    /**
     * Starts as a default item and is replaced in onCreate. It is read only after that point, in
     * bindMediaInfo.
     */
    private var media = SMedia.create()

    private fun bindMediaInfo() {
        if(media.isBackup) {
            requireView().findViewById<ImageView>(R.id.imgCloud).setImageResource(R.drawable.icon_cloud_done_white)
        } else {
            requireView().findViewById<ImageView>(R.id.imgCloud).setImageResource(R.drawable.icon_cloud_off_white)
        }
        requireView().findViewById<ImageView>(R.id.imgCloud).visibility = if(AppKit.isGoogleBuild()) View.VISIBLE else View.GONE

        val context = keepContext()
        requireView().findViewById<TextView>(R.id.txvName).text = media.displayName
        requireView().findViewById<TextView>(R.id.txvDesc).text = media.getAudioDesc(context)
        requireView().findViewById<TextView>(R.id.txvFileSize).text = media.formatSrcFSize(context)
        requireView().findViewById<TextView>(R.id.txvFormatDate).text = media.formatDate(context)
        requireView().findViewById<TextView>(R.id.txvDuration).text = media.formatDuration()

        // Glide loads the artwork from the model returned by getAESModel. DiskCacheStrategy.NONE
        // keeps the loaded image out of Glide's disk cache. The placeholder shows while loading.
        com.alvato.applock.modules.glide.GlideApp.with(context)
            .load(media.getAESModel(context))
            .placeholder(R.drawable.img_music_avatar)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(requireView().findViewById<ImageView>(R.id.imvAvatar))
    }

    private fun bindListeners() {
        requireView().findViewById<TextView>(R.id.txvClose).setOnClickListener { dismissSafely() }
        // Opens CloudSyncActivity with a true flag. On non-Google builds the icon is GONE, so this
        // handler cannot fire there.
        requireView().findViewById<ImageView>(R.id.imgCloud).setOnClickListener { CloudSyncActivity.start(attachContext(), true) }
    }

    companion object {
        /**
         * Shows the dialog itself with an empty tag and returns it, so callers must not call show
         * again.
         */
        fun newInstance(manager: FragmentManager, media : SMedia) : AudioInfoDialog {
            val dialog = AudioInfoDialog()
            // onCreate reads the values back using each declared field name as the key. The keys
            // written by toBundle must therefore match those names.
            dialog.arguments = media.toBundle()
            dialog.show(manager, "")
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the dialog be cancelled, for example with the back key.
        setCancelable(true)
        // Rebuilds the media from the arguments, field by field, using the field names as keys
        val bundle = arguments
        // Needs SMedia to have a no-argument constructor, or reflection throws here.
        val model = SMedia::class.java.newInstance()
        if (bundle != null) {
            for (field in model.javaClass.declaredFields) {
                field.isAccessible = true
                // The branch depends on the field's current value in the fresh instance. A null
                // field or a non-primitive, non-String field matches no branch and keeps its
                // default. A missing key gives 0 or false for numbers and booleans, and "" for
                // strings.
                when (field.get(model)) {
                    is Byte -> field.setByte(model, bundle.getByte(field.name))
                    is Double -> field.setDouble(model, bundle.getDouble(field.name))
                    is Short -> field.setShort(model, bundle.getShort(field.name))
                    is Float -> field.setFloat(model, bundle.getFloat(field.name))
                    is Int -> field.setInt(model, bundle.getInt(field.name))
                    is Long -> field.setLong(model, bundle.getLong(field.name))
                    is Boolean -> field.setBoolean(model, bundle.getBoolean(field.name))
                    is String -> field.set(model, bundle.getString(field.name, ""))
                }
            }
        }
        media = model
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.dialog_audio_info, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls use requireView, so they are only valid after onCreateView has returned the
        // root.
        bindListeners()
        bindMediaInfo()
    }
}
