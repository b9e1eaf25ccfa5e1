/*
 * A base screen that sets its theme and locale before creation, splits onResume into first and
 * later calls and offers a single modal spinner. Permission checks store granted and denied
 * lambdas in callbacks before requesting, and an immediate grant or onRequestPermissionsResult
 * runs the matching open hook, which looks them up. Camera capture, sound recording and account
 * choice start with private request codes and return through onActivityResult into hooks such as
 * onImagePicked and onAccountChosen. A lazily created Handler runs postTask blocks, passes other
 * messages to onHandleMessage and is cleared in onDestroy.
 */
package app.ui.base

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.broadcast.AppPreferences
import app.broadcast.LocaleConfig
import app.qualeza.CoverStyle
import app.qualeza.ThemeResources
import com.alvato.applock.R
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import app.util.DocumentPicker
import com.blankj.utilcode.util.KeyboardUtils
import com.alvato.support.core.exts.checkPermissionDenied
import com.alvato.support.core.exts.mkdirsParent
import com.alvato.support.core.exts.queryImagePath
import java.io.File

abstract class BaseActivity : AppCompatActivity() {

    /**
     * The request codes and bundle keys are private, so only code in this class can start these
     * requests or read these keys. Result codes are in the 7000s and permission codes in the
     * 6000s.
     */
    companion object RequestKeys {
        private const val EXTRA_IMAGE_FILE_PATH = "EXTRA_IMAGE_FILE_PATH"
        private const val EXTRA_VIDEO_FILE_PATH = "EXTRA_VIDEO_FILE_PATH"

        private const val REQUEST_TAKE_IMAGE = 7001
        private const val REQUEST_TAKE_VIDEO = 7002
        private const val REQUEST_PICK_IMAGE = 7003
        private const val REQUEST_PICK_FILE = 7004
        private const val REQUEST_RECORD_SOUND = 7005
        private const val REQUEST_OPEN_ACCOUNT = 7006

        private const val REQUEST_STORAGE = 6001
        private const val REQUEST_CAMERA = 6002
        private const val REQUEST_RECORD_AUDIO = 6003

        /**
         * Granted and denied callbacks are stored under separate keys per request code, e.g.
         * "granted_6002" and "denied_6002".
         */
        fun grantedKey(requestCode: Int) = "granted_$requestCode"
        fun deniedKey(requestCode: Int) = "denied_$requestCode"
    }

    /**
     * Set by captureImage before the camera app starts, read when REQUEST_TAKE_IMAGE returns and
     * kept across recreation; empty until a capture is launched.
     */
    private var imagePath: String = ""
    private var videoPath: String = ""
    /**
     * Not saved in state, so a recreated screen gets onFirstResumed again.
     */
    private var resumedOnce = false
    /**
     * loading is the spinner built here, while loadingDialog is a fragment handed in by the caller
     * and closed only by dismissLoadingDialog.
     */
    private var loading: AppCompatDialog? = null
    private var loadingDialog: DialogFragment? = null

    /** The theme family of this screen; its style comes from the saved theme index or dark mode. */
    open fun getThemeType(): CoverStyle = CoverStyle.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme and locale must be in place before super.onCreate, because views inflated
        // afterwards take their styles and strings from them.
        val type = getThemeType()
        // With dynamic colour the dark style is used whatever theme index is saved; a result of -1
        // falls back to R.style.AppTheme.
        val style = if (ThemeResources.supportsDynamicColor()) {
            ThemeResources.getDarkThemeStyle(type)
        } else {
            ThemeResources.getThemeStyleId(type, AppPreferences.getThemeSelectIndex())
        }
        setTheme(if (style != -1) style else R.style.AppTheme)
        LocaleConfig.applyResources(resources)
        super.onCreate(savedInstanceState)
    }

    /**
     * The bar's title counts as set, so a title the screen puts on its toolbar afterwards is not
     * replaced by the window title (the app's label) when the screen is posted.
     */
    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        supportActionBar?.title = toolbar?.title ?: title
    }

    override fun onResume() {
        super.onResume()
        // For example, the first resume calls onFirstResumed and then onResumed, and each later
        // resume calls onResumedAgain and then onResumed.
        if (resumedOnce) {
            onResumedAgain()
        } else {
            resumedOnce = true
            onFirstResumed()
        }
        onResumed()
    }

    override fun onStop() {
        super.onStop()
        // Called after super.onStop, so the screen is already stopped when the hook runs.
        onStopped()
    }

    /** The first onResume of this screen. */
    protected open fun onFirstResumed() {}

    /** Every onResume after the first. */
    protected open fun onResumedAgain() {}

    /** Every onResume. */
    protected open fun onResumed() {}

    protected open fun onStopped() {}

    /** Storage access was refused. */
    protected open fun onFileAccessDenied() {}

    protected open fun onExitRequested() {}

    /** The permission a helper asked for is held. */
    open fun onPermissionGranted() {}

    open fun onBroadcastReceived(context: Context, intent: Intent) {}

    /** A translucent theme draws under the status bar, so the screen does not colour the bar. */
    fun canUseTranslucent(): Boolean = getThemeType() in setOf(
        CoverStyle.TRANSLUCENT, CoverStyle.TRANSLUCENT_FADE, CoverStyle.TRANSLUCENT_NONE, CoverStyle.COMMON_TRANSLUCENT
    )

    open fun hasCustomNavBar(): Boolean = false

    /**
     * No account is preselected, and the result comes back through onAccountChosen.
     */
    fun chooseAccount(accountType: String = "com.google") = openChooseAccount(type = accountType)

    /**
     * Handler(Callback) binds to the looper of the thread that first touches handler, normally the
     * main thread; a first touch from a thread without a looper throws.
     */
    val uiHandler: Handler get() = handler

    /**
     * A task still waiting with the same what is replaced rather than queued beside it.
     */
    fun runDelayed(what: Int, delayMillis: Long, block: () -> Unit) = postTask(what, delayMillis, block)

    /** A modal spinner; cancelable lets back close it. */
    fun showLoading(cancelable: Boolean) = showLoadingMessage("", cancelable)

    /** A modal spinner with a message under it. */
    fun showLoadingMessage(message: CharSequence, cancelable: Boolean) {
        // At most one spinner exists at a time.
        closeLoading()
        loading = AppCompatDialog(this).apply {
            setContentView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // The padding is in pixels, not dp.
                setPadding(48, 48, 48, 48)
                addView(ProgressBar(context))
                if (message.isNotEmpty()) addView(TextView(context).also { it.text = message })
            })
            // A spinner that is not cancelable stays until closeLoading or dismissLoadingDialog
            // closes it.
            setCancelable(cancelable)
            show()
        }
    }

    fun closeLoading() {
        loading?.dismiss()
        loading = null
    }

    /**
     * Closes the spinner from showLoading and does not touch loadingDialog.
     */
    fun dismissLoadingFragment() = closeLoading()

    /** Keeps a dialog that dismissLoadingDialog closes. */
    fun setLoadingDialog(dialog: DialogFragment?) {
        loadingDialog = dialog
    }

    fun dismissLoadingDialog() {
        // dismissAllowingStateLoss also works after the state has been saved, where a plain
        // dismiss would throw.
        loadingDialog?.dismissAllowingStateLoss()
        loadingDialog = null
        closeLoading()
    }

    // Pending permission callbacks, keyed by grantedKey/deniedKey of the request code.
    private val callbacks: MutableMap<String, (() -> Unit)?> = mutableMapOf()

    /**
     * On refusal the denied callback runs later from onRequestPermissionsResult. Either way the
     * stored lambdas stay in the map afterwards.
     */
    fun checkCameraPermission(granted: (() -> Unit)? = null, denied: (() -> Unit)? = null) {
        // Stored before requesting so the result handler can find them; a later call for the same
        // permission replaces both, even with null.
        callbacks[grantedKey(REQUEST_CAMERA)] = granted
        callbacks[deniedKey(REQUEST_CAMERA)] = denied

        // When the permission is already held, the granted callback runs synchronously, before
        // this method returns.
        if (checkPermissionDenied(Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA
            )
        } else {
            onCameraGranted()
        }
    }

    /**
     * Same pattern as checkCameraPermission under REQUEST_STORAGE, and a refusal also ends in
     * onFileAccessDenied.
     */
    fun checkStoragePermission(granted: (() -> Unit)? = null, denied: (() -> Unit)? = null) {
        callbacks[grantedKey(REQUEST_STORAGE)] = granted
        callbacks[deniedKey(REQUEST_STORAGE)] = denied

        // Only WRITE is checked, but READ and WRITE are both requested.
        if (checkPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ),
                REQUEST_STORAGE
            )
        } else {
            onStorageGranted()
        }
    }

    /**
     * An override that skips super also skips the stored granted callback.
     */
    protected open fun onStorageGranted() {
        // A missing or null callback is simply skipped.
        callbacks[grantedKey(REQUEST_STORAGE)]?.invoke()
    }

    protected open fun onStorageDenied() {
        callbacks[deniedKey(REQUEST_STORAGE)]?.invoke()
        // The stored denied callback runs before the onFileAccessDenied hook.
        onFileAccessDenied()
    }

    /**
     * Runs both for an immediate grant in checkCameraPermission and for a granted result.
     */
    protected open fun onCameraGranted() {
        callbacks[grantedKey(REQUEST_CAMERA)]?.invoke()
    }

    protected open fun onCameraDenied() {
        callbacks[deniedKey(REQUEST_CAMERA)]?.invoke()
    }

    /**
     * Runs from onRequestPermissionsResult for REQUEST_RECORD_AUDIO; an absent or null entry does
     * nothing.
     */
    protected open fun onRecordAudioGranted() {
        callbacks[grantedKey(REQUEST_RECORD_AUDIO)]?.invoke()
    }

    protected open fun onRecordAudioDenied() {
        callbacks[deniedKey(REQUEST_RECORD_AUDIO)]?.invoke()
    }

    protected open fun onAccountGranted() {
        callbacks[grantedKey(REQUEST_OPEN_ACCOUNT)]?.invoke()
    }

    protected open fun onAccountDenied() {
        callbacks[deniedKey(REQUEST_OPEN_ACCOUNT)]?.invoke()
    }

    /**
     * Called with the same arguments when openChooseAccount throws while building or launching the
     * intent.
     */
    protected open fun onChooseAccountFailed(account: String, type: String) {

    }

    /**
     * Called only for RESULT_OK, and the name and type may be empty strings.
     */
    protected open fun onAccountChosen(name: String, type: String) {

    }

    /**
     * Gets each handler message that carries no Runnable. An exception thrown here is printed, and
     * the message still counts as handled.
     */
    protected open fun onHandleMessage(msg: Message) {

    }

    /**
     * Gets videoPath, as kept across recreation, when REQUEST_TAKE_VIDEO returns RESULT_OK.
     */
    protected open fun onVideoPicked(filePath: String) {

    }

    protected open fun onImagePicked(filePath: String) {

    }

    /**
     * The uri may be null, because a record result is passed on even without data.
     */
    protected open fun onAudioPicked(audioUri: Uri?) {

    }

    /**
     * Called only with a non-null uri from a REQUEST_PICK_FILE result.
     */
    protected open fun onUriPicked(uri: Uri) {

    }

    protected open fun onContextIntent(context: Context, intent: Intent) {

    }

    @SuppressLint("RestrictedApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs first, so fragments started from this screen still receive their results.
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // Results other than RESULT_OK are ignored for every code except REQUEST_OPEN_ACCOUNT.
            resultCode == Activity.RESULT_OK && requestCode == REQUEST_TAKE_IMAGE -> {
                // Reports the path chosen in captureImage, since the file was passed via
                // EXTRA_OUTPUT.
                onImagePicked(imagePath)
            }

            resultCode == Activity.RESULT_OK && requestCode == REQUEST_TAKE_VIDEO -> {
                onVideoPicked(videoPath)
            }

            resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_IMAGE -> {
                // This return leaves onActivityResult entirely.
                if (data == null) return

                val imageFilePath = queryImagePath(data.data)
                // A path that cannot be resolved ends with no callback.
                if (imageFilePath != null) {
                    onImagePicked(imageFilePath)
                }
            }

            resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_FILE -> {
                if (data == null) return

                // A result without a uri ends here with no callback.
                val uri = data.data ?: return
                onUriPicked(uri)
            }

            resultCode == Activity.RESULT_OK && requestCode == REQUEST_RECORD_SOUND -> {
                // Passed on even when no Intent or Uri came back.
                onAudioPicked(data?.data)
            }

            requestCode == REQUEST_OPEN_ACCOUNT -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Missing extras become empty strings, so onAccountChosen always gets non-null
                    // values.
                    val account = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) ?: ""
                    val type = data?.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE) ?: ""

                    onAccountChosen(account, type)
                }
            }

            requestCode == REQUEST_OPEN_ACCOUNT -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resultCode == Activity.RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        DocumentPicker.persist(this, data?.data)
                    }
                    if (DocumentPicker.isGranted(this)) {
                        this.onAccountGranted()
                    } else {
                        this.onAccountDenied()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // The soft keyboard is hidden before super may finish the screen.
        KeyboardUtils.hideSoftInput(this)
        super.onBackPressed()
    }

    // Messages without a callback are routed to onHandleMessage; errors are only logged.
    protected val handler: Handler by lazy {
        Handler(Handler.Callback {
            runCatching {
                onHandleMessage(it)
            }.onFailure {
                it.printStackTrace()
            }
            // Returning true marks every message as handled, so Handler.handleMessage is never
            // reached.
            true
        })
    }

    protected fun postTask(what: Int, delayMillis: Long, block: () -> Unit) {
        // For example, postTask(1, 300) followed by postTask(1, 300) 100 ms later runs only the
        // second block, about 400 ms after the first call.
        handler.removeMessages(what)

        // The ActivityTask is the message's callback, so Handler runs it directly and the Callback
        // above never sees this message.
        val msg = Message.obtain(handler, ActivityTask(block)).also {
            it.what = what
        }
        handler.sendMessageDelayed(msg, delayMillis)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops every pending task and message so none runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        // The spinner is dismissed so that its window does not outlive the activity.
        closeLoading()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Request codes other than the three below are left to super.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_STORAGE -> {
                // Only the first result decides; an empty array, as from a cancelled request,
                // counts as denied. For storage the first entry is READ_EXTERNAL_STORAGE.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onStorageGranted()
                } else {
                    onStorageDenied()
                }
            }

            REQUEST_CAMERA -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCameraGranted()
                } else {
                    onCameraDenied()
                }
            }

            REQUEST_RECORD_AUDIO -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onRecordAudioGranted()
                } else {
                    onRecordAudioDenied()
                }
            }
        }
    }

    /**
     * Restored so a camera result arriving after recreation still reports the right file.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // A missing key leaves the path empty.
        imagePath = savedInstanceState.getString(EXTRA_IMAGE_FILE_PATH) ?: ""
        videoPath = savedInstanceState.getString(EXTRA_VIDEO_FILE_PATH) ?: ""
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Kept across recreation because the camera app may outlive this activity instance.
        outState.putString(EXTRA_IMAGE_FILE_PATH, imagePath)
        outState.putString(EXTRA_VIDEO_FILE_PATH, videoPath)
    }

    /**
     * For example, savePath /x/y and fileName a.jpg give imagePath /x/y/a.jpg, which onImagePicked
     * receives when the camera app returns RESULT_OK.
     */
    @Suppress("SameParameterValue")
    fun captureImage(savePath: String, fileName: String, authority: String) {
        // Empty savePath or fileName launches nothing and leaves imagePath unchanged.
        if (TextUtils.isEmpty(savePath) || TextUtils.isEmpty(fileName)) return

        try {
            System.gc()

            val file = File(savePath, fileName).also {
                it.mkdirsParent()
            }
            // Recorded before launching, since the capture result carries only a status.
            imagePath = savePath + File.separator + fileName

            // From Android N, a file uri passed to another app can throw FileUriExposedException,
            // so a FileProvider content uri under authority is used there.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(this, authority, file)
            } else {
                Uri.fromFile(file)
            }

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).also {
                it.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivityForResult(intent, REQUEST_TAKE_IMAGE)
        } catch (e: Throwable) {
            // Any failure is only printed, and imagePath may already hold the new path by then.
            e.printStackTrace()
        }
    }

    /**
     * open, so a subclass may change how accounts are offered; any exception ends in
     * onChooseAccountFailed.
     */
    @Suppress("SameParameterValue")
    open fun openChooseAccount(account: String = "", type: String = "com.google") {
        try {
            // Only accounts of this one type are offered.
            val types: Array<String> = arrayOf(type)

            // An empty account name means no account is preselected.
            val selectedAccount: Account? = if (account.isNotEmpty()) {
                Account(account, type)
            } else {
                null
            }

            // The M+ overload has no alwaysPromptForAccount flag; the older one passes true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivityForResult(
                    AccountManager.newChooseAccountIntent(
                        selectedAccount, null,
                        types, null, null, null, null
                    ),
                    REQUEST_OPEN_ACCOUNT
                )
            } else {
                startActivityForResult(
                    AccountManager.newChooseAccountIntent(
                        selectedAccount, null,
                        types, true, null, null, null, null
                    ),
                    REQUEST_OPEN_ACCOUNT
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()

            // Reports the original arguments so a subclass can retry or inform the user.
            onChooseAccountFailed(account, type)
        }
    }

    /**
     * The recorder's result reaches onAudioPicked through the REQUEST_RECORD_SOUND branch of
     * onActivityResult.
     */
    @Suppress("DEPRECATION")
    fun recordSound() {
        System.gc()

        try {
            val intent = Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION).also {
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Throws if no app handles the action; that is only printed.
            startActivityForResult(intent, REQUEST_RECORD_SOUND)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
