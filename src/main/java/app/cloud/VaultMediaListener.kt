/*
 * Callbacks for vault media count, moves, range, selection and item updates. Every method has an
 * empty default body, so implementers override only what they need.
 */
package app.cloud

import com.alvato.applock.modules.vault.SMedia

interface VaultMediaListener {

    fun onCountChanged(newCount: Int) {
    }

    fun onItemMoved(fromPosition: Int, toPosition: Int) {
    }

    fun onMediaSelected(media: SMedia) {
    }

    fun onMediaDeselected(media: SMedia) {
    }

    fun onItemsRangeChanged(positionStart: Int, itemCount: Int) {
    }

    fun onSelectionCleared() {
    }

    fun onMediaUpdated(media: SMedia) {
    }

}
