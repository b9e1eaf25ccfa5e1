/*
 * Deletes break-in records off the main thread: each call runs the BreakinStorage call on
 * Dispatchers.IO, then invokes the optional doEnd back in viewModelScope. If the ViewModel is
 * cleared first, the coroutine is cancelled and doEnd may not run.
 */
package app.breakin.alert.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.breakin.BreakinRecord
import app.breakin.BreakinStorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlertViewModel: ViewModel() {

    fun deleteAlerts(ctx: Context, list: List<BreakinRecord>, doEnd: (()->Unit)?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                BreakinStorage.deleteAll(ctx, list)
            }
            // Runs only after the deletion returns.
            doEnd?.invoke()
        }
    }

    fun deleteAlert(ctx: Context, item: BreakinRecord, doEnd: (()->Unit)?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                BreakinStorage.deleteRecord(ctx, item)
            }
            doEnd?.invoke()
        }
    }
}
