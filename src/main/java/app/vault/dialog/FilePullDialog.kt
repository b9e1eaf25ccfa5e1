/*
 * Shows a transparent dialog for one SMedia item and lets the user start, watch or cancel its
 * download through CloudDownloadManager. The media travels in the arguments bundle and is rebuilt
 * by reflection in onCreate. The same method registers the dialog as a VaultMediaListener on the
 * shared manager instance, and onDestroy unregisters it. onViewCreated binds the buttons, fills
 * the views from the media and the manager's queue state, then calls syncListener. Manager
 * callbacks move the progress bar, or dismiss the dialog with a toast from onMediaDeselected or
 * onCountChanged.
 */
package app.vault.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.alvato.applock.R.id as ViewIds
import app.cloud.CloudDownloadManager
import app.cloud.CloudPrefs
import app.cloud.CloudUtils
import app.cloud.VaultMediaListener
import app.dialog.TransparentDialogBase
import com.blankj.utilcode.util.NetworkUtils
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.daimajia.numberprogressbar.NumberProgressBar
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.support.core.exts.hostContext
import com.alvato.support.core.exts.isDetach
import com.alvato.support.core.exts.keepContext
import com.alvato.support.core.exts.showTextToast
import com.alvato.support.core.exts.showToast
import com.alvato.support.core.exts.toBundle
import com.bumptech.glide.load.engine.DiskCacheStrategy

class FilePullDialog: TransparentDialogBase(), VaultMediaListener {
    companion object {
        /**
         * Same pattern as the options sheet: the media goes into the arguments and the dialog is
         * shown with an empty tag.
         */
        fun show(manager: FragmentManager, media: SMedia): FilePullDialog {
            val dlg = FilePullDialog()
            dlg.arguments = media.toBundle()
            dlg.show(manager, "")
            return dlg
        }
    }
    private var media: SMedia = SMedia.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the dialog be cancelled, for example by the back key, as well as by its own
        // buttons.
        isCancelable = true

        // Rebuild the media from the arguments, matching bundle keys to field names
        val args = arguments
        // The default value of each declared field picks the Bundle getter. A null or unlisted
        // default leaves the field as constructed. A missing key yields 0, false or an empty
        // string.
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
        // The listener is added here and removed in onDestroy, so it spans more than the view's
        // lifetime on both ends. The callbacks below return early while isDetach() is true.
        CloudDownloadManager.instance.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_file_pull, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        CloudDownloadManager.instance.removeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindListeners()
        updateUi()

        // Called only after the buttons are bound and the views are filled.
        CloudDownloadManager.instance.syncListener(this)
    }

    private fun updateUi() {
        // The starting state comes from the manager's queue. A queued item shows the progress row
        // and the in-progress label; otherwise the row is hidden and the plain download label is
        // shown.
        if (CloudDownloadManager.instance.isQueued(media)) {
            requireView().findViewById<LinearLayout>(ViewIds.fmvProgress).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.txvDownload).setText(R.string.photos_download_downloading_in_progress)
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.fmvProgress).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.txvDownload).setText(R.string.exo_download_description)
        }

        // The cloud icon reflects isBackup, and tapping it opens CloudSyncActivity either way.
        if (media.isBackup) {
            requireView().findViewById<ImageView>(ViewIds.imvCloud).setImageResource(R.drawable.icon_cloud_done_white)
        } else {
            requireView().findViewById<ImageView>(ViewIds.imvCloud).setImageResource(R.drawable.icon_cloud_off_white)
        }

        val context = keepContext()
        requireView().findViewById<TextView>(ViewIds.txvName).text = media.displayName
        requireView().findViewById<TextView>(ViewIds.txvFileSize).text = media.formatSrcFSize(context)
        requireView().findViewById<TextView>(ViewIds.txvFormatDate).text = media.formatDate(context)
        // APK items get an icon loaded by Glide from getAESFile, with a cross-fade and the default
        // app icon as placeholder. Every other item uses the static resource from formatIcon.
        if (media.isApkFile) {
            val options = DrawableTransitionOptions.withCrossFade(
                DrawableCrossFadeFactory.Builder()
                    .setCrossFadeEnabled(true)
                    .build()
            )

            GlideApp.with(context)
                .load(media.getAESFile(context))
                .placeholder(android.R.drawable.sym_def_app_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(options)
                .into(requireView().findViewById<ImageView>(ViewIds.imvIcon))
        } else {
            requireView().findViewById<ImageView>(ViewIds.imvIcon).setImageResource(media.formatIcon)
        }
    }

    private fun bindListeners() {
        requireView().findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener {
            dismissSafely()
        }

        requireView().findViewById<ImageView>(ViewIds.imvCloud).setOnClickListener {
            CloudSyncActivity.start(hostContext(), true)
        }

        requireView().findViewById<TextView>(ViewIds.txvDownload).setOnClickListener {
            // The checks run in order. With auto-sync off, a tap only opens CloudSyncActivity.
            // Without a connection it only shows a toast. Only when both pass is the media
            // enqueued.
            if (!CloudPrefs.isAutoSync(hostContext())) {
                CloudSyncActivity.start(hostContext(), true)
                return@setOnClickListener
            }

            if (!NetworkUtils.isConnected()) {
                showToast(R.string.network_disconnect_msg)
                return@setOnClickListener
            }

            CloudDownloadManager.instance.enqueueMedia(media)
            showToast(R.string.photos_download_downloading_in_progress)
            // The label and progress row switch to the in-progress state straight away rather than
            // waiting for a manager callback.
            requireView().findViewById<TextView>(ViewIds.txvDownload).setText(R.string.exo_download_downloading)
            requireView().findViewById<LinearLayout>(ViewIds.fmvProgress).visibility = View.VISIBLE
        }

        requireView().findViewById<TextView>(ViewIds.txvCancel).setOnClickListener {
            dismissSafely()
            // The dialog is dismissed first, then the manager's argument-less cancel() is called.
            CloudDownloadManager.instance.cancel()
        }
    }

    override fun onCountChanged(errCode: Int) {
        if (isDetach()) return
        if (this.media != media) return

        dismissSafely()
        // The dialog is dismissed whatever the code; a toast appears only when
        // CloudUtils.errorMessage returns a non-empty text.
        val msg = CloudUtils.errorMessage(hostContext(), errCode)
        if (msg.isNotEmpty()) {
            showTextToast(msg)
        }
    }

    override fun onMediaSelected(media: SMedia) {
        if (isDetach()) return
        if (this.media != media) return

        // Percent from bytes: aptLength 512 of fileSize 2048 gives 512 / 2048 * 100 = 25.
        // Converting to Float first keeps the division from truncating to 0 before the multiply.
        val aptLength = media.aptLength.toFloat()
        requireView().findViewById<NumberProgressBar>(ViewIds.progressView).progress = (aptLength / media.fileSize * 100f).toInt()
    }

    override fun onMediaUpdated(media: SMedia) {
        if (isDetach()) return

        // This only ever shows the progress row. No callback hides it again, because the ending
        // callbacks dismiss the whole dialog instead.
        if (this.media == media) {
            requireView().findViewById<LinearLayout>(ViewIds.fmvProgress).visibility = View.VISIBLE
        }
    }

    override fun onMediaDeselected(media: SMedia) {
        if (isDetach()) return
        if (this.media != media) return

        // When this media is deselected, the dialog closes and the exo_download_completed string
        // is shown as a toast.
        dismissSafely()
        showToast(R.string.exo_download_completed)
    }
}
