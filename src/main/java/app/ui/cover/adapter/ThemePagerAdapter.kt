/*
 * Feeds a ViewPager2 with two fixed pages, the preset covers at position 0 and the custom covers
 * at position 1. Item ids come from each fragment's getStableId, and containsItem checks the same
 * ids so the pager can match saved pages to these positions.
 */
package app.ui.cover.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.ui.base.BaseFragment
import com.alvato.applock.ui.theme.controller.CustomCoverFragment
import com.alvato.applock.ui.theme.controller.PresetCoverFragment

class ThemePagerAdapter(act: FragmentActivity): FragmentStateAdapter(act) {
    private val fragments: MutableList<BaseFragment> by lazy { mutableListOf() }

    init {
        fragments.add(PresetCoverFragment.newInstance())
        fragments.add(CustomCoverFragment.newInstance())
    }

    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun getItemId(position: Int): Long {
        return fragments[position].getStableId()
    }

    override fun containsItem(itemId: Long): Boolean {
        return fragments.any { it.getStableId() == itemId }
    }

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

}
