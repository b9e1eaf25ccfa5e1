/*
 * Shows the large-files card of the cleaning screen: a scan placeholder first, then the number and
 * total size of large media files and a fixed preview of up to four of them with thumbnails.
 * showBigFiles moves the card to its result state and refills bigFiles, which BigFileAdapter reads
 * by position. resetViews empties that list and restores the placeholder. The clean button and
 * every row forward taps to the inherited blockClickContent callback, so what a tap does is
 * decided by whoever set it.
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
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ext.getGModelOfAll
import app.media.info.MediaFileHelper
import app.media.info.MediaInfo
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import kotlinx.android.synthetic.main.view_clean_kind_big_files.view.*

class CLKindBigFilesView : BlockClickView {

    // The layout is inflated and the list wired here, before the caller can show or reset
    // anything.
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    private val listAdapter by lazy { BigFileAdapter() }
    // Holds only the previewed files, at most four, which the adapter reads.
    private val bigFiles by lazy { mutableListOf<MediaInfo>() }

    private fun initView(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_clean_kind_big_files, this, true)

        setupRecycler()
    }

    private fun setupRecycler() {
        rlvBigFiles.setHasFixedSize(true)
        // Scrolling is disabled, so the card shows its few rows without scrolling them itself.
        rlvBigFiles.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean = false
        }
        rlvBigFiles.adapter = listAdapter

        txvCleanNow.setOnClickListener {
            blockClickContent?.invoke()
        }
    }


    // Hides the scan placeholder and fills the card from the list. An empty list shows the empty
    // summary, hides the clean button and blanks the size.
    fun showBigFiles(list: MutableList<MediaInfo>) {
        scanView.isVisible = false
        txvDesc.isVisible = true
        rlvBigFiles.isVisible = true

        if (list.isNotEmpty()) {
            // The size is summed over the full list, so it includes files beyond the four
            // previewed.
            val totalSize = MediaFileHelper.getTotalSize(list)
            txvFormatSize.text = Formatter.formatFileSize(context, totalSize)
            val msg = context.getString(R.string.clean_hints_large_file_msg)
            txvDesc.text = String.format(msg, list.size.toString())
            txvCleanNow.isVisible = true
        } else {
            txvDesc.setText(R.string.deepclean_large_summary_empty)
            txvCleanNow.isVisible = false
            txvFormatSize.text = ""
        }

        // Only the first four entries are previewed
        if (list.size <= 4) {
            bigFiles.clear()
            bigFiles.addAll(list)
        } else {
            bigFiles.clear()
            // subList is a view of the caller's list. addAll copies its elements into bigFiles, so
            // later additions or removals in the caller's list do not reach the adapter.
            bigFiles.addAll(list.subList(0, 4))
        }
        listAdapter.notifyDataSetChanged()
    }

    // Clears the preview before showing scanView again, so a later showBigFiles starts from an
    // empty list.
    fun resetViews() {
        bigFiles.clear()
        listAdapter.notifyDataSetChanged()

        scanView.isVisible = true
        txvDesc.isVisible = false
        rlvBigFiles.isVisible = false
        txvCleanNow.isVisible = false
        txvFormatSize.text = ""
    }

    // Row count and content come straight from bigFiles.
    internal inner class BigFileAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = bigFiles.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder !is BigFileHolder) return
            val item = bigFiles[position]
            holder.bind(item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_clean_kind_big_file_simple, parent, false)
            return BigFileHolder(view)
        }
    }


    private inner class BigFileHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            // Rows span the width and wrap their content (MATCH_PARENT, WRAP_CONTENT), whatever
            // the item layout declared.
            itemView.layoutParams = RecyclerView.LayoutParams(-1, -2)

            itemView.setOnClickListener(this)
        }

        private val icon: ImageView = itemView.findViewById(R.id.imvIcon)
        private val name: TextView = itemView.findViewById(R.id.txvName)
        private val desc: TextView = itemView.findViewById(R.id.txvDesc)

        /**
         * Name and size are set at once. The thumbnail loads asynchronously through Glide, showing
         * the loading drawable meanwhile and also on failure, and caching both source and decoded
         * data on disk. Calling into on a recycled holder replaces its earlier request, so an old
         * thumbnail does not land in a reused row.
         */
        fun bind(item: MediaInfo) {
            name.text = item.displayName
            desc.text = Formatter.formatFileSize(context, item.fileSize)
            GlideApp.with(context)
                .load(item.getGModelOfAll())
                .placeholder(R.drawable.bg_loading_default_icon)
                .error(R.drawable.bg_loading_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(icon)
        }

        /**
         * Tapping a row does the same as the clean button.
         */
        override fun onClick(v: View) {
            blockClickContent?.invoke()
        }

    }

}
