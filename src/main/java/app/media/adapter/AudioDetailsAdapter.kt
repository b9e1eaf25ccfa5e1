/*
 * A list adapter for audio rows that highlights at most one selected row. onBindItem records the
 * new position in selectedPosition and asks for the old and new rows to be rebound.
 * onBindViewHolder then sets the text, the cloud marker and the colours. Each holder routes its
 * clicks in one of three ways: the More button calls listener.onMediaLongClick, a tap elsewhere on
 * the row calls onItemClick, and a long press calls onSelectModeChanged(true).
 */
package app.media.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.helper.AppKit
import app.vault.adapter.MediaListAdapter
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getColorOfAttr
import com.alvato.support.core.exts.isIndexOut

class AudioDetailsAdapter(ctx: Context) : MediaListAdapter(ctx) {
    /**
     * A value of -1 means no row is highlighted. It stores a position, not an item, so the
     * highlight stays on the same index if the list changes.
     */
    private var selectedPosition = -1

    private inner class DetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        private val txvTitle: TextView
        private val txvDesc: TextView
        private val btnMore: ImageButton
        private val imvCloud: ImageView

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            txvTitle = itemView.findViewById(R.id.txvTitle)
            txvDesc = itemView.findViewById(R.id.txvDesc)
            btnMore = itemView.findViewById(R.id.btnMore)
            imvCloud = itemView.findViewById(R.id.imvCloud)

            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            btnMore.setOnClickListener(this)
        }

        fun bind(item: SMedia) {
            txvTitle.text = item.audioName
            txvDesc.text = item.getAudioDesc(context)
            // The cloud marker shows only on Google builds, and only for items that are not backed
            // up.
            imvCloud.visibility = if (item.isBackup || AppKit.isNotGoogleBuild()) View.GONE else View.VISIBLE
        }

        /**
         * Sets both colours every time because holders are recycled and would otherwise keep the
         * previous row's highlight.
         */
        fun updateSelection(pos: Int) {
            if(selectedPosition == pos) {
                txvTitle.setTextColor(context.getColorCompat(R.color.playSelected))
                txvDesc.setTextColor(context.getColorCompat(R.color.playSelected))
            } else {
                txvTitle.setTextColor(context.getColorOfAttr(R.attr.colorOnPrimary))
                txvDesc.setTextColor(context.getColorCompat(R.color.colorOnSecondary))
            }
        }

        override fun onClick(v: View) {
            // This position can be -1 while a row is changing, so it goes through the isIndexOut
            // check before mediaList is indexed.
            val pos = bindingAdapterPosition
            if(mediaList.isIndexOut(pos)) return
            val item = mediaList[pos]

            when(v) {
                // The More button reports the same callback a long press might be expected to use.
                // A long press on the row instead switches to select mode.
                btnMore -> {
                    listener?.onMediaLongClick(pos, item)
                }
                else -> {
                    onItemClick(pos)
                }
            }
        }

        override fun onLongClick(v: View?): Boolean {
            listener?.onSelectModeChanged(true)
            // Returning true consumes the long press, so no click follows it.
            return true
        }
    }

    override fun getItemCount(): Int {
        return mediaList.size
    }

    // Moves the highlight to the given position and refreshes the old and new rows
    override fun onBindItem(pos: Int) {
        // Selecting the same row again only refreshes it. Example: going from 2 to 5 rebinds rows
        // 2 and 5, while going from -1 to 3 rebinds only row 3.
        if (selectedPosition == pos) {
            notifyItemChanged(pos)
            return
        }
        val opos = selectedPosition
        selectedPosition = pos
        if (opos != -1) {
            notifyItemChanged(opos)
        }
        notifyItemChanged(selectedPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_audio_details,
            parent, false
        )
        return DetailsViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left unbound.
        if (holder !is DetailsViewHolder) return

        val item = mediaList[position]
        holder.bind(item)
        holder.updateSelection(position)
    }
}
