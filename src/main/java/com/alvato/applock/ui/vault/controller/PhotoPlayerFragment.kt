/*
 * Shows one vault image inside a media pager. onCreate rebuilds the SMedia from the arguments that
 * newInstance wrote, and onViewCreated binds tap listeners and then calls loadMedia once the
 * layout exists. loadMedia picks one of two stacked views: a PhotoView fed by Glide for GIFs, or a
 * BigImageView for everything else, with the other view hidden. The parent's selection state
 * decides when onMediaDeselected reloads the image and when onPause resets the zoom.
 */
package com.alvato.applock.ui.vault.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.attachContext2
import com.alvato.support.core.exts.invalidateOptionsMenu
import com.alvato.support.core.exts.toBundle
import com.alvato.support.media.image.BigImageSource
import com.alvato.support.media.image.BigImageView

class PhotoPlayerFragment : BaseMediaFragment() {

    companion object Factory {
        /**
         * The media is flattened into the argument bundle, and onCreate reads those values back by
         * field name.
         */
        fun newInstance(media: SMedia): PhotoPlayerFragment {
            return PhotoPlayerFragment().apply {
                arguments = media.toBundle()
            }
        }
    }

    private fun onViewReady() {

    }

    private fun bindClickListeners() {
        // Only one of the two views is visible at a time, so both get the same tap handler to
        // clear the parent's selection.
        requireView().findViewById<View>(R.id.photoView).setOnClickListener {
            resetParentSelection()
        }
        requireView().findViewById<View>(R.id.imageView).setOnClickListener {
            resetParentSelection()
        }
    }

    /**
     * GIFs take the Glide path so they animate. Still images take the BigImageView path, and the
     * unused view is set to GONE so the views never overlap.
     */
    private fun loadMedia() {
        val requires = attachContext2()
        if (media.isGif) {
            val imgView = requireView().findViewById<PhotoView>(R.id.photoView).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<BigImageView>(R.id.imageView).apply {
                visibility = View.GONE
            }

            // The model comes from getAESModel, and DiskCacheStrategy.NONE keeps Glide from
            // writing what it loads into its disk cache. SIZE_ORIGINAL loads the GIF at full size
            // rather than the view's size.
            val model = media.getAESModel(requires)
            GlideApp.with(requires)
                .load(model)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .placeholder(imageLoader)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imgView)

        } else {
            requireView().findViewById<PhotoView>(R.id.photoView).apply {
                visibility = View.GONE
            }
            requireView().findViewById<BigImageView>(R.id.imageView).apply {
                visibility = View.VISIBLE
            }.apply {
                // When isNeedDownload reports the file is not available locally, the image is
                // sourced by cloud id; otherwise it is read from the local media path.
                val image = if (media.isNeedDownload(requires)) {
                    BigImageSource.fromCloudId(media.cloudId)
                } else {
                    BigImageSource.fromPath(media.getMediaPath(requires))
                }
                setImage(image)
                setOrientation(media.orientation)
            }
        }
    }

    override fun onMediaDeselected(media: SMedia) {
        // The reload runs only when the given media counts as selected; for any other media the
        // call does nothing.
        if (!isMediaSelected(media)) {
            return
        }

        invalidateOptionsMenu()
        loadMedia()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance needs SMedia to have a no-argument constructor. Every field keeps that
        // constructor's default unless the loop below overwrites it.
        var media = SMedia::class.java.newInstance()
        // Rebuild the media model from the arguments, matching bundle keys to field names
        arguments?.let { bundle ->
            val fs = media::class.java.declaredFields
            fs.forEach {
                it.isAccessible = true
                // The branch is chosen from each field's current value, so fields that start out
                // null or hold another type are skipped. A missing key writes 0, false or an empty
                // string instead.
                when(it.get(media)) {
                    is Byte -> it.setByte(media,bundle.getByte(it.name,0))
                    is Double -> it.setDouble(media,bundle.getDouble(it.name,0.0))
                    is Short -> it.setShort(media,bundle.getShort(it.name,0))
                    is Float -> it.setFloat(media,bundle.getFloat(it.name,0.0f))
                    is Int -> it.setInt(media,bundle.getInt(it.name,0))
                    is Long -> it.setLong(media,bundle.getLong(it.name,0))
                    is Boolean -> it.setBoolean(media,bundle.getBoolean(it.name,false))
                    is String -> it.set(media,bundle.getString(it.name,""))
                }
            }
        }
        // loadMedia and the selection checks read this field, so it must be set before
        // onViewCreated runs.
        this.media = media
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_photo_player, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Zoom is reset only when this page is not the current one and the large-image view is
        // showing, so a page left zoomed in is back at normal scale when revisited.
        if (!isCurrentMediaSelected()) {
            val imgView = requireView().findViewById<BigImageView>(R.id.imageView)
            if (imgView.getVisibility() == View.VISIBLE) {
                imgView.resetZoom()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
        onViewReady()
        loadMedia()
    }
}
