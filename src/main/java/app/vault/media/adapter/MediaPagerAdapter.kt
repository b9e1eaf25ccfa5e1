/*
 * Pages through vault media in a ViewPager2, with one fragment per item; subclasses supply the
 * fragments. Each page's id comes from the media's uidHashCode, which lets FragmentStateAdapter
 * keep the right fragments across removals and list swaps. Removing an item or replacing the list
 * notifies the pager. nextPosition gives a back-and-forth step for moving through pages.
 */
package app.vault.media.adapter

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.isIndexOut

abstract class MediaPagerAdapter(act: FragmentActivity): FragmentStateAdapter(act) {

    private var medias: MutableList<SMedia> = mutableListOf()
    /**
     * Direction for nextPosition; it persists between calls.
     */
    private var forward = true

    override fun getItemId(position: Int): Long {
        // Ids must stay stable for each media item and must agree with containsItem, or
        // FragmentStateAdapter may reuse or drop the wrong fragment.
        return medias[position].uidHashCode
    }

    override fun containsItem(itemId: Long): Boolean {
        // This is a linear scan over the list, so each check costs O(n).
        return medias.find { it.uidHashCode == itemId } != null
    }

    override fun getItemCount(): Int {
        return medias.size
    }

    /**
     * Bounces between the ends of the list. For example, with 4 items the steps from page 0 go
     * 0→1→2→3, then turn back at 3 to 2→1→0, and turn forward again at 0.
     */
    fun nextPosition(view: ViewPager2): Int {
        val position = view.currentItem

        if (position == 0) {
            forward = true
        } else if (position >= itemCount - 1) {
            forward = false
        }

        return if (forward) {
            position + 1
        } else {
            position - 1
        }
    }

    fun getMedia(position: Int): SMedia? {
        return if (medias.isIndexOut(position)) null else medias[position]
    }

    fun getMedias(): List<SMedia> {
        return medias
    }

    fun isEmpty(): Boolean {
        return medias.isEmpty()
    }

    /**
     * Out-of-range positions are ignored. After the removal, the following rows are marked as
     * changed so their positions update.
     */
    fun removeMedia(mediaPosition: Int) {
        if (medias.isIndexOut(mediaPosition)) return
        medias.removeAt(mediaPosition)
        notifyItemRemoved(mediaPosition)
        notifyItemRangeChanged(mediaPosition, itemCount)
    }

    fun setMedias(medias: MutableList<SMedia>) {
        // The caller's list object is kept as it is, with no copy, so later changes the caller
        // makes to it show up here.
        this.medias = medias
        notifyDataSetChanged()
    }

}
