/*
 * Loads vault albums and the media of one album from the DAOs on the IO dispatcher and publishes
 * them through LiveData. Callers observe getAlbums or getMediaList and trigger loadAlbums or
 * loadAlbumMedia.
 */
package app.vm.vault

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VaultViewModel : ViewModel() {
    /**
     * Each LiveData is created on first access.
     */
    private val albumsLazy = lazy { MutableLiveData<List<SAlbum>>() }
    private val mediaLazy = lazy { MutableLiveData<List<SMedia>>() }

    fun loadAlbums() {
        viewModelScope.launch {
            // Each launch runs the query off the main thread and sets the result back on the
            // scope's dispatcher.
            getAlbums().value = withContext(Dispatchers.IO) { AlbumDao.listByType(2) }
        }
    }

    fun loadAlbumMedia(albumId: String) {
        viewModelScope.launch {
            getMediaList().value = withContext(Dispatchers.IO) { MediaDao.getMediaByAlbum(albumId) }
        }
    }

    fun getAlbums() = albumsLazy.value
    fun getMediaList() = mediaLazy.value
}
