/*
 * Shows a non-cancelable dialog for one vault audio item and lets the user start or cancel its
 * cloud download. newInstance packs the item into fragment arguments. onCreate rebuilds the item
 * by reflection and registers with CloudDownloadManager. onViewCreated binds the clicks, fills the
 * views and then syncs the listener. Download callbacks are ignored once detached or for other
 * media, and otherwise update the progress bar or dismiss the dialog; onDestroy removes the
 * registration made in onCreate.
 */
package app.audio.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.cloud.CloudDownloadManager
import app.cloud.CloudPrefs
import app.cloud.CloudUtils
import app.cloud.VaultMediaListener
import app.dialog2.BaseDialogFragment
import com.blankj.utilcode.util.NetworkUtils
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.daimajia.numberprogressbar.NumberProgressBar
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.isDetach
import com.alvato.support.core.exts.keepContext
import com.alvato.support.core.exts.showToast
import com.alvato.support.core.exts.toBundle

class AudioDialogFragment : BaseDialogFragment(), VaultMediaListener {

    /**
     * Stays empty until onCreate replaces it with the item rebuilt from the arguments.
     */
    private var media = SMedia.empty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside taps do not close the dialog, so it closes only through the
        // close or cancel buttons or through a download callback.
        isCancelable = false

        val bundle = arguments
        // Needs SMedia to have a no-argument constructor, because its defaults decide the type of
        // each field below.
        val model = SMedia::class.java.newInstance()
        if (bundle != null) {
            // Copy bundle values into the model's fields by field name
            for (field in model.javaClass.declaredFields) {
                field.isAccessible = true
                // Dispatches on the boxed default value, so fields whose default is null or of
                // another type keep that default. Missing keys give 0 or false for primitives and
                // "" for strings.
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

        // Registered here and removed in onDestroy, so callbacks can arrive while the view is
        // gone, which is why every callback checks isDetach first.
        CloudDownloadManager.instance.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_audio_pull, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        CloudDownloadManager.instance.removeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindListeners()
        updateViews()
        // Runs only after the views are bound and filled, because the callbacks reach the views
        // through requireView.
        CloudDownloadManager.instance.syncListener(this)
    }

    private fun bindListeners() {
        requireView().findViewById<ImageButton>(R.id.imbClose).setOnClickListener {
            dismissSafely()
        }

        requireView().findViewById<ImageView>(R.id.imvCloudState).setOnClickListener {
            CloudSyncActivity.start(attachContext, true)
        }

        requireView().findViewById<TextView>(R.id.txvDownload).setOnClickListener {
            // With auto sync off, the sync settings open instead of starting the download.
            if (!CloudPrefs.isAutoSync(attachContext)) {
                CloudSyncActivity.start(attachContext, true)
                return@setOnClickListener
            }

            if (!NetworkUtils.isConnected()) {
                showToast(R.string.network_disconnect_msg)
                return@setOnClickListener
            }

            // Queues the download, then switches the label and shows the progress row right away,
            // without waiting for a callback.
            CloudDownloadManager.instance.enqueueMedia(media)
            showToast(R.string.photos_download_downloading_in_progress)
            requireView().findViewById<TextView>(R.id.txvDownload).setText(R.string.exo_download_downloading)
            requireView().findViewById<LinearLayout>(R.id.fmvProgress).visibility = View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.txvCancel).setOnClickListener {
            dismissSafely()

            // Dismisses the dialog first, then calls cancel on the manager without passing this
            // media.
            CloudDownloadManager.instance.cancel()
        }
    }

    private fun updateViews() {
        // Reopening the dialog for an item that is already queued brings back the in-progress
        // state.
        if (CloudDownloadManager.instance.isQueued(media)) {
            requireView().findViewById<LinearLayout>(R.id.fmvProgress).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txvDownload).setText(R.string.photos_download_downloading_in_progress)
        } else {
            requireView().findViewById<LinearLayout>(R.id.fmvProgress).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txvDownload).setText(R.string.exo_download_description)
        }
        if (media.isBackup) {
            requireView().findViewById<ImageView>(R.id.imvCloudState).setImageResource(R.drawable.icon_cloud_done_white)
        } else {
            requireView().findViewById<ImageView>(R.id.imvCloudState).setImageResource(R.drawable.icon_cloud_off_white)
        }

        val context = keepContext()

        requireView().findViewById<TextView>(R.id.txvName).text = media.displayName
        requireView().findViewById<TextView>(R.id.txvDesc).text = media.getAudioDesc(context)
        requireView().findViewById<TextView>(R.id.txvFileSize).text = media.formatSrcFSize(context)

        requireView().findViewById<TextView>(R.id.txvFormatDate).text = media.formatDate(context)
        requireView().findViewById<TextView>(R.id.txvDuration).text = media.formatDuration()

        // DiskCacheStrategy.NONE keeps this load out of Glide's disk cache, and the placeholder
        // shows until the image arrives.
        GlideApp.with(context)
            .load(media.getAESModel(context))
            .placeholder(R.drawable.img_music_avatar)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(requireView().findViewById<ImageView>(R.id.imvAvatar))

    }

    override fun onMediaUpdated(media: SMedia) {
        // Once detached, requireView would throw, so the callback returns early.
        if (isDetach()) return
        // Matches by equals on SMedia, so updates for other items leave this dialog unchanged.
        if (media == this.media) {
            requireView().findViewById<LinearLayout>(R.id.fmvProgress).visibility = View.VISIBLE
        }
    }

    override fun onMediaSelected(media: SMedia) {
        if (isDetach()) return
        if (media == this.media) {
            val length = media.aptLength
            // The ratio is computed in float and scaled to percent. For example, aptLength 250
            // with fileSize 1000 gives 0.25 × 100 = 25.
            requireView().findViewById<NumberProgressBar>(R.id.progressView).progress = (length / media.fileSize.toFloat() * 100f).toInt()
        }
    }

    override fun onMediaDeselected(media: SMedia) {
        if (isDetach()) return
        if (media == this.media) {
            // Fires when the item leaves the download as finished, so the dialog closes and
            // reports completion.
            dismissSafely()
            showToast(R.string.exo_download_completed)
        }
    }

    override fun onCountChanged(errCode: Int) {
        if (isDetach()) return
        if (media == this.media) {
            dismissSafely()
            // The dialog has already been dismissed. An empty message from CloudUtils means no
            // toast is shown.
            val errorM = CloudUtils.errorMessage(attachContext, errCode)
            if (errorM.isEmpty()) return
            showToast(errorM)
        }
    }

    companion object {

        /**
         * Shows the dialog right away with an empty tag and returns the fragment that is already
         * showing. onCreate reads the bundle from toBundle back by field name.
         */
        fun newInstance(manager: FragmentManager, media: SMedia): AudioDialogFragment {
            val fragment = AudioDialogFragment()
            fragment.arguments = media.toBundle()
            fragment.show(manager, "")

            return fragment
        }
    }
}
