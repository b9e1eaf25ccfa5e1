/*
 * At process start it registers itself for activity lifecycle callbacks, then sets up receivers
 * and jobs, and starts the lock service when the app lock is enabled. The callbacks keep two
 * things: a list of created activities, used for the screenshot flag and for activityCount, and a
 * counter of started activities behind isAppInForeground. The vault key, IV and logBytes2 each
 * come from secret on first read and then stay fixed for the process. Every companion accessor
 * returns the same object, cast from BaseApp's instance.
 */
package com.alvato.applock.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.WindowManager
import app.base.BaseApp
import app.broadcast.AppPreferences
import app.helper.AppKit
import app.helper.JobSchedulerHelper
import app.helper.ReviewHelper
import app.keep.KeepJob
import app.lock.applist.LockJob
import app.storage.PathHelper
import com.alvato.applock.receiver.CoreReceiver
import com.alvato.applock.service.LockService
import google.signin.GoogleAuthHelper
import java.io.File
import java.security.SecureRandom

/**
 * The manifest's Application. It holds the vault's key material (made once and kept in private
 * preferences, with a copy beside the kept vault files), the extras that screens hand to each
 * other, and the count of the app's live and started activities.
 */
class GlobalApp : BaseApp(), Application.ActivityLifecycleCallbacks {

    companion object {
        val app: GlobalApp get() = getInstance()

        /**
         * Java sees this getter as instanceOf(), since its default name getInstance would clash
         * with the getInstance() function below.
         */
        @get:JvmName("instanceOf")
        val instance: GlobalApp get() = getInstance()

        /** The extras map under the names the screens use for it. */
        val store: GlobalApp get() = getInstance()
        val shared: GlobalApp get() = getInstance()

        /**
         * Every companion accessor ends here. The cast throws if BaseApp holds an object of
         * another class.
         */
        fun getInstance(): GlobalApp = BaseApp.getInstance() as GlobalApp

        fun instance(): GlobalApp = getInstance()

        fun get(): GlobalApp = getInstance()

        fun getContext(): Context = getInstance()

        fun appPreferences(): GlobalApp = getInstance()
    }

    private val activities = mutableListOf<Activity>()
    /**
     * Goes up on each start and down on each stop. Above zero means at least one screen is
     * started, which isAppInForeground and AppConfig read.
     */
    private var startedCount = 0
    private var offlineMode = false

    /** Activities created and not yet destroyed. */
    val activityCount: Int get() = activities.size

    /**
     * Being lazy, secret runs on first read and the bytes stay fixed for the process. The JvmName
     * keeps Java's keyBytes() getter apart from the getKey() override below, which would otherwise
     * clash with it.
     */
    @get:JvmName("keyBytes")
    val key: ByteArray by lazy { secret("vault_key") }

    @get:JvmName("ivBytes")
    val iv: ByteArray by lazy { secret("vault_iv") }

    val logBytes2: ByteArray by lazy { secret("vault_log") }

    @get:JvmName("executorService")
    val executor get() = getExecutor()

    @get:JvmName("serialExecutorService")
    val serialExecutor get() = getSerialExecutor()

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        // Process start: install data, the locked-app lists, home/recents and package broadcasts,
        // the keep-alive job, and the lock service when protection is on.
        ReviewHelper.setup(this)
        LockJob.instance.registerReceivers()
        AppKit.registerSystemReceivers(this, CoreReceiver())
        JobSchedulerHelper.scheduleJob(this)
        if (AppPreferences.getEnableApplock()) LockService.start(this)
        // Keeps the vault's non-cloud files and their index on the storage, for a new install.
        KeepJob.getInstance().registerReceiver()
        KeepJob.getInstance().autoStart()
    }

    override fun getKey(): ByteArray = key

    override fun getIv(): ByteArray = iv

    /** The Drive access token of the signed-in account; empty when there is none. */
    override fun getChannel(): String = GoogleAuthHelper.fetchToken(this, AppPreferences.getUserEmail()) ?: ""

    /**
     * 16 random bytes made on first use and kept for this install, with a copy beside the kept vault
     * files (app.keep), so that a new install reads the files and index KeepJob kept.
     */
    private fun secret(name: String): ByteArray {
        // Sources are tried in order: the private preference, then the kept file, then 16 fresh
        // SecureRandom bytes. Whichever wins is held as Base64 text without line breaks.
        val sp = getSharedPreferences("app_keys", Context.MODE_PRIVATE)
        val kept = File(PathHelper.getHiddenDirPath(), ".$name")
        val text = sp.getString(name, null) ?: runCatching { kept.readText() }.getOrNull()
            ?: Base64.encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
        // commit writes synchronously and runs on every call, so the chosen text is stored before
        // any bytes are returned.
        sp.edit().putString(name, text).commit()
        // An existing kept file is left untouched. Errors while writing it are swallowed, so a
        // hidden folder that cannot be made only costs the copy.
        if (!kept.isFile) runCatching { kept.parentFile?.mkdirs(); kept.writeText(text) }
        return Base64.decode(text, Base64.NO_WRAP)
    }

    fun getExtra(key: String): Any? = peekExtra(key)

    fun get(key: String): Any? = peekExtra(key)

    fun put(key: String, value: Any) = putExtra(key, value)

    fun putData(key: String, value: Any) = putExtra(key, value)

    fun remove(key: String) = removeExtra(key)

    /** The app hands the user to another app (picker, camera, share) and expects to come back. */
    fun enterOfflineMode() {
        offlineMode = true
    }

    fun exitOfflineMode() {
        offlineMode = false
    }

    fun isAppInForeground(): Boolean = startedCount > 0

    fun onWillEnterHome() = exitOfflineMode()

    fun onWillEnterRecentApps() = exitOfflineMode()

    /** Screenshot protection turned on: every live screen gets the secure flag. */
    fun notifyActivitiesPaused() = activities.forEach { applySecureFlag(it) }

    /** Screenshot protection turned off: the flag is cleared on every live screen. */
    fun notifyActivitiesResumed() = activities.forEach { applySecureFlag(it) }

    /**
     * Both notify functions above end here and behave alike: each re-applies the current
     * screenshot preference to every live screen, so the preference must be saved before either is
     * called.
     */
    private fun applySecureFlag(activity: Activity) {
        if (AppPreferences.getScreenshotProtection()) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
        // New screens take the flag that matches the preference at creation, before their first
        // frame.
        applySecureFlag(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        startedCount--
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }
}
