/*
 * Shows a compact card of APK files found by a scan. While scanning, only the scan view is
 * visible; once results arrive, the card shows their count, their total size and up to four rows.
 * ApkAdapter draws the rows from apkList, and ApkViewHolder fills each one from a MediaInfo. When
 * an item's tag is an ApkInfo, the row is marked installed or not by checking installedApps. The
 * clean button and every row click invoke the same blockClickContent callback.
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
import app.media.info.MediaFileHelper
import app.media.info.MediaInfo
import app.glide.image.loader.ApkIconModel
import app.util.ApkInfo
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp

/**
 *
 *  Description : 应用管理相关的View
 */
class CLKindApkListView(context: Context, attrs: AttributeSet) : BlockClickView(context, attrs) {
    private val listAdapter by lazy {
        ApkAdapter()
    }
    private val apkList by lazy {
        mutableListOf<MediaInfo>()
    }
    /**
     * Computed by invoking ApkPathListProvider once, the first time a row with an ApkInfo tag
     * binds, and reused afterwards without refresh.
     */
    private val installedApps by lazy {
        ApkPathListProvider(this)()
    }

    init {
        initView(context)
    }

    /**
     * Inflates with attachToRoot true so the layout's views become children of this view before
     * setupRecyclerView looks them up.
     */
    private fun initView(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_clean_kind_apk_list, this, true)

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        val rlv = findViewById<RecyclerView>(R.id.rlvApkList)
        rlv.setHasFixedSize(true)
        // Vertical scrolling is turned off so the short list lays out in full inside the card
        // instead of scrolling on its own.
        rlv.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean = false
        }
        rlv.adapter = listAdapter

        findViewById<TextView>(R.id.txvCleanNow).setOnClickListener {
            // If no callback is set, the click does nothing.
            this.blockClickContent?.invoke()
        }
    }

    /**
     * The summary uses the full list while the rows show at most four. For example, seven APKs
     * give a count of 7 and the size of all seven, but only the first four rows.
     */
    fun showApkList(list: List<MediaInfo>) {
        findViewById<View>(R.id.scanView).isVisible = false
        findViewById<TextView>(R.id.txvDesc).isVisible = true
        findViewById<RecyclerView>(R.id.rlvApkList).isVisible = true
        if (list.isNotEmpty()) {
            val totalSize = MediaFileHelper.getTotalSize(list)
            findViewById<TextView>(R.id.txvFormatSize).text = Formatter.formatFileSize(context, totalSize)
            findViewById<TextView>(R.id.txvDesc).text = String.format(context.getString(R.string.clean_hints_apks_msg), list.size.toString())
            findViewById<TextView>(R.id.txvCleanNow).isVisible = true
        } else {
            findViewById<TextView>(R.id.txvDesc).setText(R.string.deepclean_apk_summary_empty)
            findViewById<TextView>(R.id.txvCleanNow).isVisible = false
            findViewById<TextView>(R.id.txvFormatSize).text = ""
        }

        // Elements are copied into apkList, so the adapter never holds the caller's list or a
        // sublist view of it.
        if (list.size <= 4) {
            apkList.clear()
            apkList.addAll(list)
        } else {
            apkList.clear()
            apkList.addAll(list.subList(0, 4))
        }

        listAdapter.notifyDataSetChanged()
    }

    fun showScanning() {
        // Rows are cleared and the adapter notified first, so stale items are gone when the list
        // is shown again.
        apkList.clear()
        listAdapter.notifyDataSetChanged()

        findViewById<View>(R.id.scanView).isVisible = true
        findViewById<TextView>(R.id.txvDesc).isVisible = false
        findViewById<RecyclerView>(R.id.rlvApkList).isVisible = false
        findViewById<TextView>(R.id.txvCleanNow).isVisible = false

        findViewById<TextView>(R.id.txvFormatSize).text = ""
    }

    internal inner class ApkAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return apkList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ApkViewHolder) {
                holder.bind(apkList[position])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_clean_kind_apk_simple, parent, false)
            return ApkViewHolder(itemView)
        }
    }

    private inner class ApkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val iconView: ImageView
        private val nameView: TextView
        private val descView: TextView
        private val sizeView: TextView

        init {
            // Replaces the inflated layout params so each row fills the list width and wraps its
            // height.
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            iconView = itemView.findViewById(R.id.imvIcon)
            nameView = itemView.findViewById(R.id.txvName)
            descView = itemView.findViewById(R.id.txvDesc)
            sizeView = itemView.findViewById(R.id.txvFormatSize)

            itemView.setOnClickListener(this)
        }

        fun bind(item: MediaInfo) {
            sizeView.text = Formatter.formatFileSize(context, item.fileSize)
            nameView.text = item.displayName

            // The description and name are reset on every bind, so a recycled row never keeps the
            // previous item's install status or app name.
            descView.text = context.getString(R.string.exo_track_unknown)

            // Glide loads the icon from an ApkIconModel of the file path and shows the default
            // icon while loading or on error. DiskCacheStrategy.ALL caches both the source and the
            // transformed data.
            GlideApp.with(context)
                    .load(ApkIconModel(item.path))
                    .placeholder(R.drawable.bg_loading_default_icon)
                    .error(R.drawable.bg_loading_default_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(iconView)

            val data = item.tag
            if (data is ApkInfo) {
                nameView.text = data.appName
                if (installedApps.contains(data.packageName)) {
                    descView.text = context.getString(R.string.apk_status_install)
                } else {
                    descView.text = context.getString(R.string.apk_status_uninstalled)
                }
            }
        }

        /**
         * A tap on any row fires the same callback as the clean button.
         */
        override fun onClick(v: View) {
            blockClickContent?.invoke()
        }
    }
}
