/*
 * Holds the vault's album and media lists for the UI to observe, and shares one media file. Loads
 * query the DAOs on the IO dispatcher and then set the LiveData on the main thread. Sharing checks
 * the file size, copies the file to a temp cache on IO, then returns to main to run the callback
 * and start the share intent.
 */
package app.vault.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.helper.AppKit
import app.log.Logger
import app.util.IntentUtils
import com.alvato.applock.R
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.support.core.exts.showToast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VaultViewModel : ViewModel() {
    val albums: MutableLiveData<List<SAlbum>> by lazy {
        MutableLiveData<List<SAlbum>>()
    }
    val media: MutableLiveData<List<SMedia>> by lazy {
        MutableLiveData<List<SMedia>>()
    }

    fun loadAlbums() {
        viewModelScope.launch {
            albums.value = withContext(Dispatchers.IO) {
                val items = AlbumDao.listByType(1)
                items
            }
        }
    }

    fun loadAlbumMedia(albumId: String) {
        viewModelScope.launch {
            media.value = withContext(Dispatchers.IO) {
                val items = MediaDao.getMediaByAlbum(albumId)
                items
            }
        }
    }

    fun shareMedia(ctx: Context, media: SMedia, callback: () -> Unit) {
        // The limit is 50 MiB (52,428,800 bytes). A file of exactly that size is also refused,
        // because the check uses >=.
        val maxSize: Long = 50L * 1024 * 1024
        // File.length() returns 0 for a missing file, so a missing file passes the size check.
        val length = File(media.getMediaPath(ctx)).length()
        if (length >= maxSize) {
            ctx.showToast(R.string.share_disabled_max_size)
            return
        }
        val authority = AppKit.getFileProviderAuthority(ctx)
        val title = ctx.getString(R.string.share)
        viewModelScope.launch(Dispatchers.IO) {
            // The lambda returns true once this coroutine is no longer active, such as after the
            // ViewModel is cleared.
            val success = VaultMediaHelper.prepareCacheFile(ctx, media) {
                return@prepareCacheFile !isActive
            }
            Logger.log("VaultViewModel", "ShareFile:$success")
            withContext(Dispatchers.Main) {
                // The callback runs even when the copy failed, and it runs before any share
                // intent.
                callback.invoke()
                if (!success) {
                    return@withContext
                }
                // The share uses the temp copy, not the original media path.
                IntentUtils.shareFile(ctx, title, authority, media.getTempPath(ctx), media.mimeType)
            }
        }
    }
}
