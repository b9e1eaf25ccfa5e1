/*
 * Loads vault albums, album media and a file's text content on the IO dispatcher, and publishes
 * each result to its LiveData on the main thread. It also copies a media item into a temporary
 * file before handing it to an install or open intent. Every job runs in viewModelScope, so
 * clearing the ViewModel cancels it.
 */
package app.vault.browse

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.log.Logger
import app.helper.AppKit
import app.util.IntentUtils
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VaultBrowseViewModel : ViewModel() {

    // ===== LiveData =====
    private val albumsLiveData    by lazy { MutableLiveData<List<SAlbum>>() }
    private val mediasLiveData    by lazy { MutableLiveData<List<SMedia>>() }
    private val mediaNameLiveData by lazy { MutableLiveData<String>() }

    /**
     * These return the mutable instances themselves.
     */
    fun getAlbums()    = albumsLiveData
    fun getMedias()    = mediasLiveData
    fun getMediaName() = mediaNameLiveData

    // ===== 加载相册列表 =====
    fun loadAlbums() {
        viewModelScope.launch {
            // launch uses the main dispatcher here, so value is set on the main thread.
            // Overlapping calls are not cancelled, and whichever finishes last sets the value.
            albumsLiveData.value = withContext(Dispatchers.IO) {
                AlbumDao.listByType(3)
            }
        }
    }

    // ===== 加载相册文件列表 =====
    fun loadAlbumMedias(albumId: String) {
        viewModelScope.launch {
            mediasLiveData.value = withContext(Dispatchers.IO) {
                MediaDao.getMediaByAlbum(albumId)
            }
        }
    }

    // ===== 根据路径加载字符串，失败时为空串 =====
    fun loadMediaName(path: String) {
        viewModelScope.launch {
            mediaNameLiveData.value = withContext(Dispatchers.IO) {
                // Any Throwable, errors included, becomes an empty string.
                try {
                    VaultMediaHelper.readFileContent(path)
                } catch (e: Throwable) { "" }
            }
        }
    }

    // ===== 打开 APK =====
    fun openApk(ctx: Context, media: SMedia, callback: () -> Unit) {
        // The authority is resolved on the calling thread before the IO coroutine starts.
        val authority = AppKit.getFileProviderAuthority(ctx)
        viewModelScope.launch(Dispatchers.IO) {
            // The lambda returns true once this coroutine is cancelled.
            val cachedFile = VaultMediaHelper.prepareCacheFile(ctx, media) { !isActive }
            Logger.d("SFileViewModel", "OpenApk:$cachedFile")
            withContext(Dispatchers.Main) {
                // callback runs whether or not the cache file was prepared.
                callback()
                if (cachedFile) {
                    IntentUtils.installApk(ctx, authority, media.getTempPath(ctx))
                }
            }
        }
    }

    // ===== 打开文件 =====
    fun openFile(ctx: Context, media: SMedia, callback: () -> Unit) {
        val authority = AppKit.getFileProviderAuthority(ctx)
        viewModelScope.launch(Dispatchers.IO) {
            val cachedFile = VaultMediaHelper.prepareCacheFile(ctx, media) { !isActive }
            Logger.d("SFileViewModel", "OpenFile:$cachedFile")
            withContext(Dispatchers.Main) {
                callback()
                if (cachedFile) {
                    // Unlike openApk, this passes the media's mimeType to the intent.
                    IntentUtils.openFile(ctx, authority, media.getTempPath(ctx), media.mimeType)
                }
            }
        }
    }
}
