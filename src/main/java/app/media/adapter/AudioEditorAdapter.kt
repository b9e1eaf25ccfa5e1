/*
 * An adapter for an editable audio list that shows a selection icon on each row and a handle for
 * reordering. A tap on a row goes to onItemClick from DragSelectAdapter. Pressing the handle
 * passes this holder to touchHelper.selectItem to start a drag. A full bind sets the text and the
 * icon, while a bind that carries payloads refreshes only the icon.
 */
package app.media.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.vault.adapter.DragSelectAdapter
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.selectItem

class AudioEditorAdapter(context: Context) : DragSelectAdapter(context) {

    @SuppressLint("ClickableViewAccessibility")
    private inner class EditorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnTouchListener {
        private val txvTitle: TextView
        private val txvDesc: TextView
        private val imvSelect : ImageView
        private val btnOrder : ImageButton

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            txvTitle = itemView.findViewById(R.id.txvTitle)
            txvDesc = itemView.findViewById(R.id.txvDesc)
            imvSelect = itemView.findViewById(R.id.imvSelect)
            btnOrder = itemView.findViewById(R.id.btnOrder)

            itemView.setOnClickListener(this)
            btnOrder.setOnTouchListener(this)
        }

        fun bindTitle(item: SMedia) {
            txvTitle.text = item.audioName
            txvDesc.text = item.getAudioDesc(context)
        }

        fun updateSelectIcon(item: SMedia) {
            // The icon follows isSelected for the item. It is set on every bind because recycled
            // holders keep the old image.
            if(isSelected(item)) {
                imvSelect.setImageResource(R.drawable.icon_select_on_blue)
            } else {
                imvSelect.setImageResource(R.drawable.icon_select_off_stroke)
            }
        }

        override fun onClick(v : View) {
            val pos = bindingAdapterPosition
            // Positions rejected by isIndexOut, such as -1 during layout changes, return before
            // onItemClick runs.
            if(mediaList.isIndexOut(pos)) return

            onItemClick(pos)
        }

        // Pressing the order handle starts dragging this row
        override fun onTouch(v : View, event : MotionEvent) : Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                touchHelper.selectItem(this)
            }

            // Consumes every touch on the handle, so it never produces a row click.
            return true
        }
    }

    override fun getItemCount(): Int {
        return mediaList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is EditorViewHolder) return

        val item = mediaList[position]
        holder.bindTitle(item)
        holder.updateSelectIcon(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_audio_editor, parent, false
        )
        return EditorViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list asks for a full rebind, which is handed to super.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        if (holder !is EditorViewHolder) return
        // Any payload only redraws the selection icon and leaves the title and description as they
        // are.
        val item = mediaList[position]

        holder.updateSelectIcon(item)
    }
}
