/*
 * Dialog fragment that shows one media item's name, size, date, icon and cloud-backup badge.
 * Factory.show packs the item into the arguments with toBundle, and onCreate rebuilds an SMedia by
 * reflection, reading each declared field from the bundle under the field's own name.
 * onViewCreated then wires the close and cloud buttons and fills the views from that rebuilt item.
 * The order matters: media is only replaced in onCreate, and the fragment lifecycle runs that
 * before onViewCreated calls showMediaInfo.
 */
package app.vault.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.alvato.applock.R.id as ViewIds
import app.dialog.TransparentDialogBase
import app.helper.AppKit
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.keepContext
import com.alvato.support.core.exts.toBundle

class FileInfoDialog : TransparentDialogBase() {

    /**
     * Holds a default item until onCreate replaces it with the one rebuilt from the arguments.
     */
    private var media: SMedia = SMedia.empty()

    private fun showMediaInfo() {
        // The badge image shows backed-up or not-backed-up based on isBackup, and the next line
        // shows the badge only when AppKit.isGoogleBuild() is true.
        view!!.findViewById<ImageView>(ViewIds.imgCloud).setImageResource(if (media.isBackup) R.drawable.icon_cloud_done_white else R.drawable.icon_cloud_off_white)
        view!!.findViewById<ImageView>(ViewIds.imgCloud).visibility = if (AppKit.isGoogleBuild()) View.VISIBLE else View.GONE

        val context = keepContext()

        view!!.findViewById<TextView>(ViewIds.txvName).text = media.displayName
        view!!.findViewById<TextView>(ViewIds.txvFileSize).text = media.formatSrcFSize(context)
        view!!.findViewById<TextView>(ViewIds.txvFormatDate).text = media.formatDate(context)

        if (media.isApkFile) {
            val factory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
            // APK icons are loaded through Glide from getAESFile, with the default app icon as
            // placeholder and a cross-fade.
            GlideApp.with(context).load(media.getAESFile(context))
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(view!!.findViewById<ImageView>(ViewIds.imvIcon))
        } else {
            view!!.findViewById<ImageView>(ViewIds.imvIcon).setImageResource(media.formatIcon)
        }
    }

    private fun setClickListeners() {
        // Close dismisses through dismissSafely instead of dismiss.
        view!!.findViewById<TextView>(ViewIds.txvClose).setOnClickListener {
            dismissSafely()
        }

        view!!.findViewById<ImageView>(ViewIds.imgCloud).setOnClickListener {
            // Tapping the badge opens CloudSyncActivity.
            CloudSyncActivity.start(attachContext, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets back presses and outside touches dismiss the dialog.
        isCancelable = true

        // Restore the media's fields from the arguments by reflection
        val args = arguments
        // newInstance needs a no-argument constructor on SMedia, and the fields start at the
        // values that constructor gives them.
        val model = SMedia::class.java.newInstance()
        if (args != null) {
            // declaredFields covers only fields declared on SMedia itself, not inherited ones.
            for (field in model.javaClass.declaredFields) {
                field.isAccessible = true
                // The setter is chosen from the field's current value: a Long field holding 0L is
                // set with args.getLong(field.name), which gives 0 if the key is absent. A field
                // whose value is null, or of any type not listed, keeps its constructor value.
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
        // With null arguments, media becomes a freshly constructed SMedia with constructor values.
        media = model
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates without attaching, because the dialog framework adds the view itself.
        return inflater.inflate(R.layout.dialog_file_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both calls use view!!, which is set once onCreateView has returned.
        setClickListeners()
        showMediaInfo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        /**
         * Arguments are set before show, so they are already in place when onCreate reads them;
         * the dialog is returned to the caller.
         */
        fun show(manager: FragmentManager, media: SMedia) : FileInfoDialog {
            val dialog = FileInfoDialog()
            dialog.arguments = media.toBundle()
            dialog.show(manager, "")

            return dialog
        }
    }
}
