/*
 * Loads lock profiles from AppListManager.getAppBuckets on the IO dispatcher and posts them to
 * items on the main thread. The job is tied to viewModelScope, which cancels it when the ViewModel
 * is cleared.
 */
package app.move.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lock.applist.AppListManager
import app.lock.applist.LockProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileListViewModel : ViewModel() {

    val items by lazy { MutableLiveData<List<LockProfile>>() }

    fun loadItems(ctx: Context) {
        viewModelScope.launch {
            items.value = withContext(Dispatchers.IO) {
                AppListManager.getAppBuckets(ctx)
            }
        }
    }
}
