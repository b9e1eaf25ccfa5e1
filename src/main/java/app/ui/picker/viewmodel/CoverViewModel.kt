/*
 * Loads the album list off the main thread and publishes it through covers for observers.
 */
package app.ui.picker.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.media.info.MediaFileHelper
import app.media.info.TaskState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoverViewModel: ViewModel() {
    val covers by lazy { MutableLiveData<List<TaskState>>() }

    fun loadCovers() {
        viewModelScope.launch {
            // The query runs on Dispatchers.IO; the assignment after it is back on
            // viewModelScope's main dispatcher, where setting LiveData.value is allowed.
            val result = withContext(Dispatchers.IO) {
                MediaFileHelper.buildAlbumList()
            }

            covers.value = result
        }
    }
}
