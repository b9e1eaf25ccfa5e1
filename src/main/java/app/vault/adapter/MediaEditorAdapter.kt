/*
 * Shows media rows in an editing list where items can be selected and dragged into a new order. A
 * full bind fills the name, size, icon and selection mark, while a bind with payloads redraws only
 * the selection mark, so toggling a selection does not reload icons. A row tap goes to
 * onItemClick, and pressing the order button hands the holder to touchHelper so a drag can start.
 * isSelected, onItemClick and touchHelper come from DragSelectAdapter.
 */
package app.vault.adapter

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
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.itemContext
import com.alvato.support.core.exts.selectItem

class MediaEditorAdapter(context: Context) : DragSelectAdapter(context) {

    override fun getItemCount(): Int {
        return mediaList.size
    }

    /**
     * Any non-empty payload list is treated as a selection-only refresh, whatever the payload
     * contains.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // An empty payload list is a request for a full rebind, so it goes through super.
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        // A holder of any other type is skipped for the partial refresh as well.
        if (holder !is EditorViewHolder) return

        val media = mediaList[position]
        holder.bindSelection(media)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is EditorViewHolder) return

        val media = mediaList[position]
        holder.bind(media)
        // A full bind also sets the mark, so a recycled view never shows the previous item's
        // selection.
        holder.bindSelection(media)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_file_editor, parent, false)
        return EditorViewHolder(itemView)
    }

    @SuppressLint("ClickableViewAccessibility")
    private inner class EditorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnTouchListener {
        private val photoView : ImageView = itemView.findViewById(R.id.imvPhoto)
        private val titleView : TextView = itemView.findViewById(R.id.txvTitle)
        private val descView : TextView = itemView.findViewById(R.id.txvDesc)
        private val selectView : ImageView = itemView.findViewById(R.id.imvSelect)
        private val orderButton : ImageButton = itemView.findViewById(R.id.btnOrder)

        init {
            // Forces full width and wrapped height whatever the inflated root declared.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

            itemView.setOnClickListener(this)
            // The order button uses a touch listener instead of a click listener, so the drag is
            // handed over on press, not on release.
            orderButton.setOnTouchListener(this)
        }

        fun bind(item: SMedia) {
            titleView.text = item.displayName
            descView.text = item.formatSrcFSize(context)

            if (item.isApkFile) {
                val factory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
                // APK icons come through Glide with a cross-fade from the default app icon.
                GlideApp.with(itemContext).load(item.getAESModel(context))
                        .placeholder(android.R.drawable.sym_def_app_icon)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(DrawableTransitionOptions.withCrossFade(factory))
                        .into(photoView)
            } else {
                // Clearing first stops an APK load still pending from the view's previous item
                // from replacing this static icon.
                GlideApp.with(itemContext).clear(photoView)
                photoView.setImageResource(item.formatIcon)
            }
        }

        fun bindSelection(item: SMedia) {
            // The mark is derived from isSelected on every bind, so it follows the adapter's
            // selection state and not any state kept in the view.
            if (isSelected(item)) {
                selectView.setImageResource(R.drawable.icon_select_on_blue)
            } else {
                selectView.setImageResource(R.drawable.icon_select_off_stroke)
            }
        }

        override fun onClick(v: View) {
            val index = bindingAdapterPosition
            // The bound position is passed to onItemClick as it is.
            onItemClick(index)
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Hand the item to the touch helper as soon as the order button is pressed
            if (event.action == MotionEvent.ACTION_DOWN) {
                touchHelper.selectItem(this)
            }
            // Returning true for every event makes the button consume the whole gesture, so no
            // click is ever delivered to it.
            return true
        }
    }
}
