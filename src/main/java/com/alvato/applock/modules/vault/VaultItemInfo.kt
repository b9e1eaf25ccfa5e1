/*
 * Stores a media type code, a total byte size and an item count, which are set through the
 * setters, and turns the code and size into localized display text.
 */
package com.alvato.applock.modules.vault

import android.content.Context
import android.text.format.Formatter
import com.alvato.applock.R

class VaultItemInfo {
    private var mediaType: Int = 0
    private var size: Long = 0
    private var count: Int = 0

    fun getTypeName(ctx: Context): String {
        // Codes 0 to 3 each select a string resource, and any other code gives an empty string.
        return when(mediaType) {
            0 -> ctx.getString(R.string.photo)
            1 -> ctx.getString(R.string.video)
            2 -> ctx.getString(R.string.vault_audio)
            3 -> ctx.getString(R.string.vault_file)
            else -> ""
        }
    }

    fun getCount(): Int {
        return count
    }

    fun formatSize(ctx: Context): String {
        return Formatter.formatFileSize(ctx, size)
    }

    fun setSize(size: Long) {
        this.size = size
    }

    fun setCount(count: Int) {
        this.count = count
    }

    fun setMediaType2(media_type: Int) {
        this.mediaType = media_type
    }
}
