/*
 * Builds one pager page per vault media entry: the entry at the position gets a video player
 * fragment when isVideo is set and a photo fragment otherwise.
 */
package app.vault.media.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.vault.controller.PhotoPlayerFragment as ImageFragment
import com.alvato.applock.ui.vault.controller.VideoPlayerFragment

class MediaPagerAdapter2(
    act: FragmentActivity
) : MediaPagerAdapter(act) {
    override fun createFragment(position: Int): Fragment {
        val m = getMedias()[position]
        return if (m.isVideo) {
            VideoPlayerFragment.create(m)
        } else {
            ImageFragment.newInstance(m)
        }
    }
}
