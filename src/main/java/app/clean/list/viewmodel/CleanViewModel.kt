/*
 * Holds the four lists behind the clean screens. Each load runs its scan on Dispatchers.IO inside
 * viewModelScope and assigns the result back on the main thread, so observers always get a whole
 * new list. When two loads of the same kind overlap, the one that finishes last wins. A load still
 * running when the ViewModel is cleared is cancelled and sets nothing.
 */
package app.clean.list.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.download.ui.FileItem
import app.download.ui.JunkScanner
import app.media.info.MediaInfo
import app.media.info.MediaStoreHelper
import app.media.info.VideoStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The four storage categories of the clean screens: app data (kcore rules), files over 10 MB,
 * videos by size and APK files. Each load scans off the main thread and then replaces the whole
 * list in its LiveData.
 */
class CleanViewModel : ViewModel() {

    val appDatums = MutableLiveData<MutableList<FileItem>>()
    val bigFiles = MutableLiveData<MutableList<MediaInfo>>()
    val videos = MutableLiveData<List<MediaInfo>>()
    val apks = MutableLiveData<List<MediaInfo>>()

    fun loadAppDatums(ctx: Context) {
        // The application context is used so that the scan running on IO holds no activity.
        val appCtx = ctx.applicationContext
        viewModelScope.launch {
            appDatums.value = withContext(Dispatchers.IO) { JunkScanner.scanAppData(appCtx).toMutableList() }
        }
    }

    fun loadBigFiles(ctx: Context) {
        val appCtx = ctx.applicationContext
        viewModelScope.launch {
            bigFiles.value = withContext(Dispatchers.IO) { MediaStoreHelper.queryLargeFiles(appCtx).toMutableList() }
        }
    }

    fun loadVideos() {
        viewModelScope.launch {
            videos.value = withContext(Dispatchers.IO) { VideoStore.listBySize() }
        }
    }

    /** Each APK row carries its package info in tag (see MediaStoreHelper.listInstalledApks). */
    fun loadApks(ctx: Context) {
        val appCtx = ctx.applicationContext
        viewModelScope.launch {
            apks.value = withContext(Dispatchers.IO) { MediaStoreHelper.listInstalledApks(appCtx) }
        }
    }

    // The names the clean screens use for the same loads and lists.

    fun scanAppDatums(ctx: Context) = loadAppDatums(ctx)

    /**
     * Same load as loadAppDatums; every alias starts a fresh scan rather than reusing the last
     * list.
     */
    fun loadDatums(ctx: Context) = loadAppDatums(ctx)

    fun scanBigFiles(ctx: Context) = loadBigFiles(ctx)

    fun scanVideos() = loadVideos()

    fun scanApkList(ctx: Context) = loadApks(ctx)

    /**
     * A property and a function with the same name both expose apks; Kotlin tells them apart by
     * the call syntax.
     */
    val apkList: LiveData<List<MediaInfo>> get() = apks

    fun apkList(): LiveData<List<MediaInfo>> = apks

    fun datumList(): LiveData<MutableList<FileItem>> = appDatums

    fun bigFileList(): LiveData<MutableList<MediaInfo>> = bigFiles

    /** The last app data list, already sorted largest first by the scan; empty before the first. */
    fun getAppDatums(): List<FileItem> = appDatums.value ?: arrayListOf()

    /**
     * Returns the same list as getAppDatums, with no sorting of its own.
     */
    fun getAppDatumsSort(): List<FileItem> = getAppDatums()
}
