package app.ui.picker.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.media.info.MediaInfo
import app.media.info.MediaStoreHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the files of one file picker page. The loaders follow the page order of PickerPagerAdapter
 * (page type 1 to 7): APK, EXCEL, WORD, PPT, PDF, ZIP, TXT.
 */
class PickerViewModel : ViewModel() {
    private val liveData: MutableLiveData<List<MediaInfo>> by lazy { MutableLiveData() }

    fun files(): MutableLiveData<List<MediaInfo>> = liveData

    fun loadImages(ctx: Context) = load { MediaStoreHelper.listApks(ctx) }

    fun loadVideos(ctx: Context) = load { MediaStoreHelper.listSpreadsheets(ctx) }

    fun loadAudio(ctx: Context) = load { MediaStoreHelper.listWordDocuments(ctx) }

    fun loadDocuments(ctx: Context) = load { MediaStoreHelper.listPresentations(ctx) }

    fun loadApks(ctx: Context) = load { MediaStoreHelper.listPdfs(ctx) }

    fun loadZips(ctx: Context) = load { MediaStoreHelper.listZipFiles(ctx) }

    fun loadDownloads(ctx: Context) = load { MediaStoreHelper.listTextFiles(ctx) }

    /**
     * The query runs on the IO dispatcher; the result is set back on the main thread.
     */
    private fun load(query: () -> List<MediaInfo>) {
        viewModelScope.launch {
            liveData.value = withContext(Dispatchers.IO) { query() }
        }
    }
}
