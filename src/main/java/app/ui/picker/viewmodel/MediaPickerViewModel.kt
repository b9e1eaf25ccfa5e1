/*
 * Reads the audio list from AudioStore off the main thread and publishes it through the LiveData
 * that getPhotos returns.
 */
package app.ui.picker.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.media.info.AudioStore
import app.media.info.MediaInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaPickerViewModel : ViewModel() {
    private val liveData: MutableLiveData<List<MediaInfo>> by lazy { MutableLiveData() }

    fun getPhotos(): MutableLiveData<List<MediaInfo>> = liveData

    fun loadPhotos() {
        viewModelScope.launch {
            // The store is queried on IO, and the result is assigned back on viewModelScope's main
            // dispatcher. Each call replaces the previous list.
            liveData.value = withContext(Dispatchers.IO) {
                AudioStore.instance.listAudios()
            }
        }
    }
}
