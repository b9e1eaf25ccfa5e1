/*
 * Shows BreakinRecord entries as rows with app name, time text, app icon and photo, and reports
 * taps through ItemClickListener. Assigning items redraws every row; onCreateViewHolder always
 * builds an AlertViewHolder, and onBindViewHolder fills it for each position. A tapped row passes
 * its current position to dispatchItemClick, which looks up the record and hands it to
 * clickListener. One placeholder drawable is created per adapter and shared by all rows.
 */
package app.breakin.alert.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.breakin.BreakinRecord
import app.lock.applist.AppListManager
import app.util.SystemInfoUtils
import d.a.b.b.n.drawable.CenteredDrawable
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.R
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext

class AlertListAdapter(val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ItemClickListener {
        fun onItemClick(item: BreakinRecord)
    }

    /**
     * Created once and reused as the Glide placeholder for every row while its photo loads.
     */
    private val imageLoader = CenteredDrawable(context, R.drawable.img_photo_default, R.drawable.bg_placeholder_default_round)
    var items: List<BreakinRecord> = listOf()
        set(value) {
            field = value
            // No diff is computed, so every row is redrawn; only assigning a new list triggers
            // this refresh.
            notifyDataSetChanged()
        }
    var clickListener: ItemClickListener? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only AlertViewHolder rows are bound; any other holder type is left as is.
        when (holder) {
            is AlertViewHolder -> holder.bind(items[position])
            else -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AlertViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_breakin_alert, parent, false)
        )
    }

    private inner class AlertViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val photoView: ImageView
        private val iconView: ImageView
        private val dateView: TextView
        private val appNameView: TextView

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            photoView = itemView.findViewById(R.id.imvPhoto)
            iconView = itemView.findViewById(R.id.imvIcon)
            dateView = itemView.findViewById(R.id.txvDate)
            appNameView = itemView.findViewById(R.id.txvAppName)

            // The holder listens itself and forwards its position at tap time, so a recycled row
            // reports the record bound to it now.
            itemView.setOnClickListener(this)
        }

        fun bind(item: BreakinRecord) {
            appNameView.text = SystemInfoUtils.getAppName(context, item.pkg)
            dateView.text = item.lastTimeText
            AppListManager.loadAppIcon(item.pkg, iconView)

            // RoundedCorners takes an Int, so the pixel size is truncated below.
            val radius = context.getPixelSize(R.dimen.roundRadius2dp)

            // The photo is center-cropped, then rounded; optionalTransform skips resource types
            // the transform can't handle, and DiskCacheStrategy.ALL keeps both the source and the
            // transformed result on disk.
            Glide.with(this.keepContext())
                .load(item.getPhotoUri(context))
                .placeholder(imageLoader)
                .optionalTransform(MultiTransformation(CenterCrop(), RoundedCorners(radius.toInt())))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(photoView)
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // changed, so the index is checked before use.
            dispatchItemClick(bindingAdapterPosition)
        }
    }

    private fun dispatchItemClick(p: Int) {
        if (items.isIndexOut(p)) return

        // Taps are dropped when no listener is set.
        clickListener?.onItemClick(items[p])
    }
}
