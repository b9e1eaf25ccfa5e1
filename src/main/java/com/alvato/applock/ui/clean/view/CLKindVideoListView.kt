/*
 * Shows the video part of a clean screen in two states: a scanning indicator, or the results with
 * a total size, a count message and a thumbnail preview. Callers switch state with showScanning or
 * showVideos. Both methods toggle the same child views and refill the shared videoList that the
 * adapter reads. The clean-now button and every thumbnail run the single callback inherited from
 * BlockClickView, so the host handles both taps the same way.
 */
package com.alvato.applock.ui.clean.view

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.info.MediaFileHelper
import app.media.info.MediaInfo
import d.a.b.b.n.drawable.CenteredDrawable
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.widget.recyclerview.GridSpacingDecoration

class CLKindVideoListView(context: Context, attrs: AttributeSet) : BlockClickView(context, attrs) {
    /**
     * Placeholder drawable shared by every thumbnail load in bind.
     */
    private val imageOptions = CenteredDrawable(
        context, R.drawable.img_photo_default,
        R.drawable.bg_placeholder_default
    )

    private val listAdapter: VideoListAdapter by lazy { VideoListAdapter() }
    /**
     * Backing list the adapter reads by position. Only showVideos and showScanning change it, and
     * each follows the change with notifyDataSetChanged.
     */
    private val videoList: MutableList<MediaInfo> by lazy { mutableListOf() }

    init {
        initView(context)
    }

    private fun initView(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_clean_kind_video_list, this, true)
        setupViews()
    }

    private fun setupViews() {
        findViewById<RecyclerView>(R.id.rlvVideoList).apply {
            setHasFixedSize(true)
            // Four columns with vertical scrolling turned off: at most four items are ever shown,
            // so the preview is a single fixed row.
            layoutManager = object : GridLayoutManager(context, 4) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            addItemDecoration(GridSpacingDecoration().apply {
                // Spacing goes only between cells, not on the outer edges.
                setIncludeEdge(false)
                setSpacing(context.getPixelSize(R.dimen.viewEdge5dp))
            })
            adapter = listAdapter
        }

        findViewById<TextView>(R.id.txvCleanNow).setOnClickListener {
            blockClickContent?.invoke()
        }
    }

    fun showVideos(list: List<MediaInfo>) {
        findViewById<View>(R.id.scanView).visibility = GONE
        findViewById<TextView>(R.id.txvDesc).visibility = VISIBLE
        findViewById<RecyclerView>(R.id.rlvVideoList).visibility = VISIBLE
        // An empty result shows the empty summary, hides the clean button and blanks the size.
        // Otherwise the size is summed over the whole list, not just the preview.
        if (list.isNotEmpty()) {
            val totalSize = MediaFileHelper.getTotalSize(list)
            findViewById<TextView>(R.id.txvFormatSize).text = Formatter.formatFileSize(context, totalSize)
            // The count is passed as a string, so 7 videos fill the format's placeholder with "7".
            findViewById<TextView>(R.id.txvDesc).text =
                String.format(context.getString(R.string.clean_hints_videos_msg), "${list.size}")
            findViewById<TextView>(R.id.txvCleanNow).visibility = VISIBLE
        } else {
            findViewById<TextView>(R.id.txvDesc).setText(R.string.deepclean_video_summary_empty)
            findViewById<TextView>(R.id.txvCleanNow).visibility = GONE
            findViewById<TextView>(R.id.txvFormatSize).text = ""
        }

        // Only the first four videos are previewed
        if (list.size <= 4) {
            videoList.clear()
            videoList.addAll(list)
        } else {
            videoList.clear()
            // With 9 videos, subList(0, 4) yields indices 0 to 3. addAll copies them, so later
            // additions or removals in the caller's list do not reach the adapter.
            videoList.addAll(list.subList(0, 4))
        }
        listAdapter.notifyDataSetChanged()
    }

    fun showScanning() {
        // Clearing first drops stale thumbnails, so the next showVideos starts from an empty
        // preview.
        videoList.clear()
        listAdapter.notifyDataSetChanged()

        findViewById<View>(R.id.scanView).visibility = VISIBLE
        findViewById<TextView>(R.id.txvDesc).visibility = GONE
        findViewById<RecyclerView>(R.id.rlvVideoList).visibility = GONE
        findViewById<TextView>(R.id.txvCleanNow).visibility = GONE

        findViewById<TextView>(R.id.txvFormatSize).text = ""
    }

    inner class VideoListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return videoList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Every holder from onCreateViewHolder is a VideoViewHolder, so this check only guards
            // the cast.
            if (holder !is VideoViewHolder) return
            val item = videoList[position]
            holder.bind(item)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_clean_kind_video_simple, parent, false)
            return VideoViewHolder(v)
        }
    }

    private inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        private val thumbnail: ImageView = view.findViewById(R.id.imvPhoto)
        private val durationView: TextView = view.findViewById(R.id.txvDuration)
        private val descView: TextView = view.findViewById(R.id.txvDesc)

        init {
            // Width matches the parent so each thumbnail fills its grid cell.
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            itemView.setOnClickListener(this)
        }

        fun bind(item: MediaInfo) {
            durationView.text = item.durationText

            // Loads with the outer view's context. DiskCacheStrategy.ALL keeps both the source and
            // the resized image on disk, and the placeholder shows until the load finishes.
            GlideApp.with(context)
                .load(item.uriFromFile)
                .placeholder(imageOptions)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .into(thumbnail)
        }


        override fun onClick(v: View) {
            blockClickContent?.invoke()
        }

    }
}
