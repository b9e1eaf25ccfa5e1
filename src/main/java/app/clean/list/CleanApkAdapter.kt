/*
 * Shows APK files, which are the MediaInfo items held by SelectableListAdapter, as rows with an
 * icon, a name, an install status and a size label that also carries the selection marker. A full
 * bind fills in both details and selection. A bind with a non-empty payload redraws only the
 * marker, which is the path that toggleItem's notifyItemChanged(position, 1) takes. Tapping the
 * row reports its position to the listener, while tapping the size label flips that item's
 * selection through the base class.
 */
package app.clean.list

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.glide.image.loader.ApkIconModel
import app.media.info.MediaInfo
import app.util.ApkInfo
import app.util.SystemInfoUtils
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.support.core.exts.setRightDrawable

class CleanApkAdapter(context: Context): SelectableListAdapter(context) {
    /**
     * Lazy, so the installed package list is read once, on the first row whose tag is an ApkInfo,
     * and reused after that; packages installed or removed later do not change the status shown by
     * this adapter instance.
     */
    private val installedNames by lazy {
        SystemInfoUtils.getInstalledPackageNames(context)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_clean_apk_cell, parent, false)
        return ApkViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ApkViewHolder) return
        val item = items[position]

        holder.bindDetails(item)
        holder.bindSelection(item)
    }

    /**
     * A non-empty payload means only the selection changed, so the icon, name and status are not
     * reloaded.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }

        if (holder !is ApkViewHolder) return
        val item = items[position]
        holder.bindSelection(item)
    }

    private inner class ApkViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val iconView = itemView.findViewById<ImageView>(R.id.imvIcon)
        private val nameView = itemView.findViewById<TextView>(R.id.txvName)
        private val descView = itemView.findViewById<TextView>(R.id.txvDesc)
        private val selectView = itemView.findViewById<TextView>(R.id.txvSelect)

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

            itemView.setOnClickListener(this)
            selectView.setOnClickListener(this)
        }

        fun bindDetails(item: MediaInfo) {
            nameView.text = item.displayName
            // The size and the select marker share this one view; bindSelection puts the marker
            // drawable on its right side.
            selectView.text = Formatter.formatFileSize(context, item.fileSize)
            // Rows whose tag is not an ApkInfo keep this default description and the file's
            // display name.
            descView.text = context.getString(R.string.exo_track_unknown)

            // Glide loads the icon from the APK at item.path, showing the default icon while
            // loading and on failure; DiskCacheStrategy.ALL caches both source and transformed
            // data on disk.
            GlideApp.with(context)
                .load(ApkIconModel(item.path))
                .placeholder(R.drawable.bg_loading_default_icon)
                .error(R.drawable.bg_loading_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(iconView)

            (item.tag as? ApkInfo)?.also {
                nameView.text = it.appName
                if (installedNames.contains(it.packageName)) {
                    descView.text = context.getString(R.string.apk_status_install)
                }else{
                    descView.text = context.getString(R.string.apk_status_uninstalled)
                }
            }
        }

        fun bindSelection(item: MediaInfo) {
            if (item.isSelected) {
                selectView.setRightDrawable(R.drawable.icon_select_on_orange)
            }else{
                selectView.setRightDrawable(R.drawable.icon_select_off_stroke)
            }
        }

        override fun onClick(v: View) {
            if (v == itemView) {
                // bindingAdapterPosition is passed on unchanged, so the listener must cope with a
                // position that no longer matches a row.
                listener?.onItemClick(bindingAdapterPosition)
                return
            }

            toggleItem(bindingAdapterPosition)
        }
    }

}
