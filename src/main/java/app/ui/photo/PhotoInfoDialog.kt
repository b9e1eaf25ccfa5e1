/*
 * Shows read-only details of one vault media item: its name, size, resolution and date, a preview
 * image, and a backup-state cloud icon that is visible only when AppKit.isGoogleBuild() is true.
 * show serialises the item into the arguments with toBundle. onCreate rebuilds an SMedia from that
 * bundle by reflection, and onViewCreated then wires the buttons and fills the views from the
 * rebuilt item. The preview is loaded through Glide from the item's getAESModel, with a centred
 * placeholder shown while it loads. Tapping the cloud icon opens CloudSyncActivity, and the
 * confirm button only dismisses the dialog.
 */
package app.ui.photo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import com.alvato.applock.R.id as ViewIds
import app.dialog.TransparentDialogBase
import app.helper.AppKit
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.toBundle
import d.a.b.b.n.drawable.CenteredDrawable
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class PhotoInfoDialog : TransparentDialogBase() {

    companion object {
        fun show(manager: FragmentManager, media: SMedia): PhotoInfoDialog {
            val dlg = PhotoInfoDialog()
            dlg.arguments = media.toBundle()
            dlg.show(manager, "")
            return dlg
        }
    }

    /**
     * Holds SMedia.empty() only until onCreate replaces it with the item rebuilt from the
     * arguments.
     */
    private var media: SMedia = SMedia.empty()
    /**
     * Used as Glide's placeholder while the preview loads.
     */
    private val imageOptions: CenteredDrawable = CenteredDrawable(
        attachContext,
        R.drawable.img_photo_default,
        R.drawable.bg_placeholder_default,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = true

        // Rebuild the media from the arguments, field by field
        val m = SMedia::class.java.newInstance()
        // With no arguments, the item stays exactly as newInstance built it.
        arguments?.let {
            m.javaClass.declaredFields.forEach { field ->
                field.isAccessible = true
                val value = field.get(m)
                // The field's current value, set by the no-argument constructor, picks the Bundle
                // getter. A field whose default is null or of another type is skipped and keeps
                // that default. For example, an Int field starting at 0 is read with getInt under
                // the field's name and gets 0 if the key is absent, while a missing String key
                // yields an empty string.
                when(value) {
                    is Byte -> field.setByte(m, it.getByte(field.name))
                    is Double -> field.setDouble(m, it.getDouble(field.name))
                    is Short -> field.setShort(m, it.getShort(field.name))
                    is Float -> field.setFloat(m, it.getFloat(field.name))
                    is Int -> field.setInt(m, it.getInt(field.name))
                    is Long -> field.setLong(m, it.getLong(field.name))
                    is Boolean -> field.setBoolean(m, it.getBoolean(field.name))
                    is String -> field.set(m, it.getString(field.name, ""))
                    else -> {}
                }
            }
        }
        this.media = m
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_photo_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindActions()
        bindMediaInfo()
    }

    private fun bindMediaInfo() {
        if (media.isBackup) {
            requireView().findViewById<ImageView>(ViewIds.imgCloud).setImageResource(R.drawable.icon_cloud_done_white)
        } else {
            requireView().findViewById<ImageView>(ViewIds.imgCloud).setImageResource(R.drawable.icon_cloud_off_white)
        }
        requireView().findViewById<ImageView>(ViewIds.imgCloud).isVisible = AppKit.isGoogleBuild()

        val context = attachContext
        requireView().findViewById<TextView>(ViewIds.txvFileName).text = media.name
        requireView().findViewById<TextView>(ViewIds.txvFileSize).text = media.formatSrcFSize(context)
        requireView().findViewById<TextView>(ViewIds.txvResolution).text = media.resolution
        requireView().findViewById<TextView>(ViewIds.txvFormatDate).text = media.formatDate(context)

        // DiskCacheStrategy.NONE keeps Glide from writing this image to its disk cache, so each
        // opening loads it again from the model. The cross-fade replaces the placeholder once the
        // image is ready.
        GlideApp.with(context)
            .load(media.getAESModel(context))
            .placeholder(imageOptions)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(requireView().findViewById<ImageView>(ViewIds.imgPhoto))
    }

    private fun bindActions() {
        requireView().findViewById<TextView>(ViewIds.txvConfirm).setOnClickListener {
            dismissSafely()
        }
        requireView().findViewById<ImageView>(ViewIds.imgCloud).setOnClickListener {
            CloudSyncActivity.start(attachContext, true)
        }
    }
}
