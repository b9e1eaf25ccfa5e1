package app.ui.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    private companion object {
        const val REQUEST_PICK_IMAGE = 7101
    }

    // Messages sent through obtainHandler() reach handleMessage; errors are only printed.
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper()) {
            runCatching { handleMessage(it) }.onFailure { it.printStackTrace() }
            true
        }
    }

    /** True once the fragment has left its activity. */
    val isDetach: Boolean get() = !isAdded

    fun obtainHandler(): Handler = handler

    protected open fun handleMessage(msg: Message) {}

    /** The host activity; null when the fragment is not attached. */
    fun getHostActivity(): Activity? = activity

    /** The parent fragment, or the host activity for a top-level fragment. */
    fun getParentHost(): Any? = parentFragment ?: activity

    /** A per-instance id, e.g. for pager adapters. */
    open fun getStableId(): Long = hashCode().toLong()

    open fun getLoadingDelay(): Long = 0L

    open fun onReceive(context: Context, intent: Intent) {}

    open fun onReceiveIntent(context: Context, intent: Intent) {}

    /** Opens the system image picker; the picked image comes back in onImagePicked. */
    fun pickImage() {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE)
    }

    open fun onImagePicked(uri: Uri) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && uri != null) onImagePicked(uri)
    }

    /** The host screen's loading spinner. */
    fun showProgress(cancelable: Boolean) {
        (activity as? BaseActivity)?.showLoading(cancelable)
    }

    fun hideProgress() {
        (activity as? BaseActivity)?.closeLoading()
    }

    fun setSupportActionBar(toolbar: Toolbar?) {
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
    }

    fun invalidateOptionsMenu() {
        activity?.invalidateOptionsMenu()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }
}
