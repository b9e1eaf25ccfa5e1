/*
 * Supplies the three vault tabs (media, audio, files) to a ViewPager2 from fragment instances that
 * are created once, when the adapter is built. Item ids and containsItem both come from each
 * fragment's getStableId, so the pager can match saved state to tabs. createFragment returns the
 * stored instance, so a position always maps to the same fragment object.
 */
package app.vault.media.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.alvato.applock.ui.audio.controller.AudioAlbumFragment as AudioListFragment
import com.alvato.applock.ui.file.controller.VaultFileFragment
import com.alvato.applock.ui.vault.controller.BaseAlbumFragment
import com.alvato.applock.ui.vault.controller.VaultMediaFragment
import com.alvato.support.core.exts.isIndexOut

class MediaTabsAdapter(
    fragment: Fragment
) : FragmentStateAdapter(fragment) {
    private val fragments by lazy { mutableListOf<BaseAlbumFragment>() }

    init {
        fragments.add(VaultMediaFragment.create())
        fragments.add(AudioListFragment.newInstance())
        fragments.add(VaultFileFragment.create())
    }

    override fun containsItem(itemId: Long): Boolean {
        fragments.forEach {
            if (it.getStableId() == itemId) return true
        }
        return false
    }

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun getItemId(position: Int): Long {
        return fragments[position].getStableId()
    }

    /**
     * Returns null instead of throwing when isIndexOut reports the position as out of range.
     */
    fun getFragmentAt(position: Int): BaseAlbumFragment? {
        if (fragments.isIndexOut(position)) {
            return null
        }
        return fragments[position]
    }

    /**
     * Notifies every tab of an edit-mode change, including tabs not currently shown.
     */
    fun refreshFragments() {
        fragments.forEach {
            it.onEditModeChanged()
        }
    }
}
