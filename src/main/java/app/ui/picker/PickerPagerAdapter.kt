/*
 * Feeds a ViewPager2 with seven PickerFragment pages created up front, one per factory argument
 * from 1 to 7, and keeps a parallel titles list whose index matches each page's position. Pages
 * are handed out as the same instances rather than built on demand, and their stable ids drive
 * getItemId and containsItem. The remaining methods fan out over the pages: collecting all their
 * items, loading each one's data, or toggling selection on a single page.
 */
package app.ui.picker

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.media.info.MediaInfo
import com.alvato.applock.R
import com.alvato.applock.ui.source.controller.PickerFragment
import com.alvato.applock.ui.source.controller.PickerFragmentFactory
import com.alvato.support.core.exts.isIndexOut

class PickerPagerAdapter(act: FragmentActivity) : FragmentStateAdapter(act) {

    private val fragments by lazy { mutableListOf<PickerFragment>() }
    /**
     * Index i titles the page at position i; only the first title comes from a string resource.
     */
    val titles by lazy { mutableListOf<String>() }

    init {
        titles.add(act.getString(R.string.vault_apk))
        titles.add("EXCEL")
        titles.add("WORD")
        titles.add("PPT")
        titles.add("PDF")
        titles.add("ZIP")
        titles.add("TXT")

        fragments.add(PickerFragmentFactory.create(1))
        fragments.add(PickerFragmentFactory.create(2))
        fragments.add(PickerFragmentFactory.create(3))
        fragments.add(PickerFragmentFactory.create(4))
        fragments.add(PickerFragmentFactory.create(5))
        fragments.add(PickerFragmentFactory.create(6))
        fragments.add(PickerFragmentFactory.create(7))
    }

    /**
     * FragmentStateAdapter uses this to decide whether a saved fragment still belongs; an id
     * matches when any page reports it as its stable id.
     */
    override fun containsItem(itemId: Long): Boolean {
        for (fragment in fragments) {
            if ((fragment.getStableId()) == itemId) {
                return true
            }
        }

        return false
    }

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

    override fun getItemCount(): Int {
        return fragments.count()
    }

    override fun getItemId(position: Int): Long {
        return fragments[position].getStableId()
    }

    fun getFragment(position: Int): PickerFragment? {
        if (fragments.isIndexOut(position)) return null
        return fragments[position]
    }

    fun getAllItems(): MutableList<MediaInfo> {
        val items = mutableListOf<MediaInfo>()
        for (fr in fragments) {
            items.addAll(fr.getItems())
        }
        return items
    }

    fun loadAll(refresh: Boolean) {
        for (fr in fragments) {
            fr.loadData(refresh)
        }
    }

    fun toggleSelectAll(position: Int) {
        getFragment(position)?.toggleSelectAll()
    }
}
