/*
 * Defines the contract between a media list and its host: loading media, querying and clearing the
 * selection, refreshing items and leaving selection mode. The nested Listener carries events back
 * to the host.
 */
package app.vault.media.adapter

import android.content.Context
import com.alvato.applock.modules.vault.SMedia

interface MediaListView {

    /**
     * Every callback has an empty default body, so a host overrides only the events it needs.
     */
    interface Listener {

        fun onSelectModeChanged(isSelectMode: Boolean) {}
        fun onMediaClicked(item: SMedia, position: Int) {}
        fun onCloudClicked(item: SMedia, position: Int) {}
        fun onSelectModeExited(byUser: Boolean) {}
        fun onItemRemoved(position: Int) {}
        fun onSelectionCleared() {}
        fun onSelectionChanged() {}
    }

    fun setMedias(medias: List<SMedia>)

    fun getSelection(): List<SMedia>

    fun getSelectionCount(): Int

    /**
     * Callers that omit the defaults pass ignoreSelect false and skipContent 2.
     */
    fun refreshItem(media: SMedia, ignoreSelect: Boolean = false, skipContent: Int = 2)

    fun exitSelectMode(byUser: Boolean)

    /**
     * Callers that omit skipContent pass 1.
     */
    fun notifyItemRangeAll(skipContent: Int = 1)

    fun clearSelection()

    fun hasSelectionToDownload(context: Context): Boolean

    fun getSelectionToDownload(context: Context): List<SMedia>

    fun notifyDataChanged()

    fun setSelectAll(isAll: Boolean)

}
