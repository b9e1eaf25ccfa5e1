/*
 * Shows the player's current queue in a bottom sheet and keeps its highlight in step with
 * playback. The dialog registers with MusicPlayer.instance as a MediaPlaybackListener from
 * onCreate until onDestroy. When a view is created it takes the player's playlist and current
 * index into items and selectedIndex, which the inner adapter and row holders read directly. Row
 * taps select that index in the player, delete taps remove it from both the player and the list,
 * and the play-mode button cycles the stored mode, applies it to the player and swaps the icon. Of
 * the listener callbacks, only onMediaPlayingChanged does more than the default, moving the
 * highlight.
 */
package app.audio.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R.id as ViewIds
import app.broadcast.AppPreferences
import app.dialog.BottomSheetBaseDialog
import app.music.player.MediaPlaybackListener
import app.music.player.MusicPlayer
import app.music.player.RepeatShuffleDescriber
import app.util.PlayModeHelper
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getColorOfAttr
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.showToast

class AudioPlaylistDialog : BottomSheetBaseDialog(), MediaPlaybackListener {
    private val adapter by lazy { PlaylistAdapter() }

    private var items: MutableList<SMedia> = arrayListOf()

    /**
     * Index in items of the highlighted row, -1 when none; read by updateHighlight and kept in
     * step by updateSelection and removeItem.
     */
    private var selectedIndex = -1

    companion object {
        fun newInstance(manager: FragmentManager): AudioPlaylistDialog {
            return AudioPlaylistDialog().also {
                it.show(manager, "")
            }
        }
    }

    private fun cyclePlayModeAndApply() {
        val playMode = AppPreferences.getMusicPlayMode()
        // PlayModeHelper picks the mode after the stored one, given bounds 0 and 2, which match
        // the three icons in updatePlayModeIcon.
        val nextPlay = PlayModeHelper.nextMode(playMode, 0, 2)
        // The new mode is saved and pushed to the player before the icon changes, and
        // onViewCreated reads the same preference, so a reopened dialog shows the mode last
        // applied.
        AppPreferences.setMusicPlayMode(nextPlay)
        MusicPlayer.instance.setRepeatMode(nextPlay)
        updatePlayModeIcon(nextPlay)

        showToast(RepeatShuffleDescriber.getDescription(attachContext(), nextPlay))
    }

    private fun refreshPlaylist() {
        selectedIndex = MusicPlayer.instance.currentIndex
        // items is reassigned rather than filled, so the adapter and holders read the new list on
        // their next bind; notifyDataSetChanged redraws every row.
        items = MusicPlayer.instance.playlist
        adapter.notifyDataSetChanged()
    }

    private fun updatePlayModeIcon(mode: Int) {
        // 1 shows repeat-one, 2 shows shuffle, and any other value, including 0, shows repeat-all.
        when (mode) {
            1 -> {
                requireView().findViewById<ImageButton>(ViewIds.btnPlayMode).setImageResource(R.drawable.icon_play_mode_repeat_one)
            }

            2 -> {
                requireView().findViewById<ImageButton>(ViewIds.btnPlayMode).setImageResource(R.drawable.icon_play_mode_shuffle)
            }

            else -> {
                requireView().findViewById<ImageButton>(ViewIds.btnPlayMode).setImageResource(R.drawable.icon_play_mode_repeat_all)
            }
        }
    }

    /**
     * Matches by uid rather than by reference, so an SMedia passed to a callback finds its row
     * even as a different object; returns -1 when absent.
     */
    private fun indexOfMedia(media: SMedia): Int {
        for (i in items.indices) {
            if (items[i].uid == media.uid) return i
        }
        return -1
    }

    private fun removeEntryAt(item: SMedia, position: Int) {
        // The player is told first with the same position, then the adapter drops the row from
        // items and shifts the highlight.
        MusicPlayer.instance.removeMedia(position)
        adapter.removeItem(position)
    }

    private fun playAt(item: SMedia, position: Int) {
        // Only the player is told here; the highlight moves if the player then reports through
        // onMediaPlayingChanged.
        MusicPlayer.instance.selectIndex(position)
    }

    private fun setupRecyclerView() {
        requireView().findViewById<TextView>(ViewIds.txvCancel).setOnClickListener {
            dismissSilently()
        }

        requireView().findViewById<ImageButton>(ViewIds.btnPlayMode).setOnClickListener {
            cyclePlayModeAndApply()
        }

        requireView().findViewById<RecyclerView>(ViewIds.rlvMediaList).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(attachContext())
            // Qualified so it assigns the dialog's lazy adapter rather than the RecyclerView's own
            // adapter property being set.
            adapter = this@AudioPlaylistDialog.adapter
        }
    }

    /** MediaPlaybackListener.onProgress(media, position, duration) */
    override fun onProgress(media: SMedia, position: Long, duration: Long) {
        super<MediaPlaybackListener>.onProgress(media, position, duration)
    }

    /** MediaPlaybackListener.onPlayModeChanged(mode) */
    override fun onPlayModeChanged(mode: Int) {
        super<MediaPlaybackListener>.onPlayModeChanged(mode)
    }

    /** MediaPlaybackListener.onMediaStarted(media) */
    override fun onMediaStarted(media: SMedia) {
        super<MediaPlaybackListener>.onMediaStarted(media)
    }

    /** MediaPlaybackListener.onMediaPlayingChanged(media, playWhenReady) */
    override fun onMediaPlayingChanged(media: SMedia, playWhenReady: Boolean) {
        super<MediaPlaybackListener>.onMediaPlayingChanged(media, playWhenReady)
        // Media not found in items gives -1 and leaves the highlight as it is.
        val index = indexOfMedia(media)
        if (index == -1) return
        adapter.updateSelection(index)
    }

    /** MediaPlaybackListener.onMediaSelected(media) */
    override fun onMediaSelected(media: SMedia) {
        super<MediaPlaybackListener>.onMediaSelected(media)
    }

    /** MediaPlaybackListener.onMediaStopped(media) */
    override fun onMediaStopped(media: SMedia) {
        super<MediaPlaybackListener>.onMediaStopped(media)
    }

    /** MediaPlaybackListener.onPlaybackEnded() */
    override fun onPlaybackEnded() {
        super<MediaPlaybackListener>.onPlaybackEnded()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with removeListener in onDestroy, so the dialog hears playback events for the
        // whole fragment lifetime, not just while its view exists.
        MusicPlayer.instance.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_audio_playlist, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        MusicPlayer.instance.removeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        refreshPlaylist()
        updatePlayModeIcon(AppPreferences.getMusicPlayMode())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class PlaylistItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val titleView: TextView
        private val descView: TextView
        private val deleteButton: ImageButton

        init {
            // Full-width, wrap-content params are set explicitly so each row fills the list width
            // whatever the inflated root carried.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            titleView = itemView.findViewById(R.id.txvTitle)
            descView = itemView.findViewById(R.id.txvDesc)
            deleteButton = itemView.findViewById(R.id.btnDelete)

            // One listener serves both the row and its delete button; onClick tells them apart by
            // view.
            itemView.setOnClickListener(this)
            deleteButton.setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bind(item: SMedia) {
            titleView.text = "${item.audioName} - "
            descView.text = item.getAudioDesc(attachContext())
        }

        fun updateHighlight(position: Int) {
            val ctx = attachContext()
            // Colour depends only on whether this position equals selectedIndex, so a row's
            // highlight changes only when the adapter rebinds it.
            if (selectedIndex == position) {
                titleView.setTextColor(ctx.getColorCompat(R.color.playSelected))
                descView.setTextColor(ctx.getColorCompat(R.color.playSelected))
            } else {
                titleView.setTextColor(ctx.getColorOfAttr(R.attr.colorOnPrimary))
                descView.setTextColor(ctx.getColorCompat(R.color.colorOnSecondary))
            }
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition can be RecyclerView.NO_POSITION while a row is being removed;
            // it is checked against items with isIndexOut before the lookup below.
            val position = bindingAdapterPosition
            if (items.isIndexOut(position)) return
            val item = items[position]
            if (v == deleteButton) {
                removeEntryAt(item, position)
                return
            }
            playAt(item, position)
        }
    }

    private inner class PlaylistAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_audio_playlist, parent, false)
            return PlaylistItemHolder(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only PlaylistItemHolder is ever created in onCreateViewHolder, so other holder types
            // are skipped.
            if (holder !is PlaylistItemHolder) return
            val item = items[position]
            holder.bind(item)
            holder.updateHighlight(position)
        }

        fun updateSelection(position: Int) {
            // Reselecting the same row just redraws it; otherwise the old row, if any, and the new
            // one are both redrawn. With selectedIndex 2 and position 4, rows 2 and 4 are notified
            // and selectedIndex becomes 4.
            if (selectedIndex == position) {
                notifyItemChanged(position)
                return
            }
            val old = selectedIndex
            selectedIndex = position
            if (old != -1) {
                notifyItemChanged(old)
            }
            notifyItemChanged(selectedIndex)
        }

        fun removeItem(position: Int) {
            items.removeAt(position)
            // The playing entry moves up one row when a row above it goes.
            if (position < selectedIndex) selectedIndex--
            notifyItemRemoved(position)
            // itemCount is already one smaller here, so this rebinds every row from the removed
            // position to the end, refreshing their highlight against the shifted selectedIndex.
            // With five rows, removing row 1 while row 3 is selected leaves selectedIndex 2 and
            // rebinds rows 1 to 3.
            notifyItemRangeChanged(position, itemCount - position)
        }
    }
}
