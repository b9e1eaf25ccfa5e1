/*
 * Base for lock-window presenters that keeps cached package lists, the LockController, the
 * fingerprint overlay and the attached LockActivity. Pattern-board events are passed on to the
 * listener defaults. Subclasses call refreshPackages and refreshSystemPackages to fill the lists
 * before the lookup helpers give useful answers. They also override the empty lifecycle and
 * app-switch hooks to show or dismiss the lock.
 */
package app.lock.applist

import android.content.Context
import app.base.BaseHandler
import app.util.IntentUtils
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.lock.core.BaseLockView
import com.alvato.applock.modules.lock.core.PatternBoardListener
import com.alvato.applock.ui.lock.controller.LockActivity
import com.alvato.applock.ui.lock.controller.LockController
import fingerprint.lock.FingerprintLocker

abstract class LockWindowPresenter : BaseHandler(), PatternBoardListener {

    protected val globalApp by lazy { GlobalApp.instance() }
    /**
     * Locked packages from LockAppDao plus related packages added in refreshSystemPackages;
     * isSystemPackage and isBlocked both read this list.
     */
    protected val systemPackages : MutableList<String> by lazy{ mutableListOf() }
    /**
     * Packages returned by IntentUtils.getHomePackages, reloaded by refreshPackages.
     */
    protected val installedPackages : MutableList<String> by lazy { mutableListOf() }
    protected val trustedPackages : MutableList<String> by lazy { mutableListOf() }

    protected var controller : LockController? = null
    protected var overlay: FingerprintLocker? = null
    protected var lockManager : BaseLockView = BaseLockView.create()
    private var activity : LockActivity? = null

    /**
     * Replaces both lists by clearing first, so repeated calls never accumulate duplicates;
     * systemPackages is left to refreshSystemPackages.
     */
    protected open fun refreshPackages() {
        this.installedPackages.clear()
        this.installedPackages.addAll(IntentUtils.getHomePackages(globalApp))

        this.trustedPackages.clear()
        this.trustedPackages.addAll(AppListManager.getAdminPackageNames())
    }

    protected open fun onReset() {

    }

    fun clearActivity() {
        this.activity = null
    }

    protected fun getActivity(): LockActivity? {
        return activity
    }

    fun setActivity(activity: LockActivity) {
        this.activity = activity
    }

    fun isTrustedPackage(pkg: String) : Boolean {
        return this.trustedPackages.contains(pkg)
    }

    override fun onPatternStarted(view: BaseLockView) {
        super.onPatternStarted(view)
    }

    override fun onPatternCompleted(view: BaseLockView) {
        super.onPatternCompleted(view)
    }

    override fun onPatternCleared(view: BaseLockView) {
        super.onPatternCleared(view)
    }

    override fun onDotSelected(view: BaseLockView) {
        super.onDotSelected(view)
    }

    override fun onDotRemoved(view: BaseLockView) {
        super.onDotRemoved(view)
    }

    override fun onPatternError(view: BaseLockView) {
        super.onPatternError(view)
    }

    /**
     * True only when pkg is in installedPackages and is the package of the current home component.
     * An empty or unlisted pkg returns false before the home component is looked up.
     */
    fun isOwnPackage(ctx: Context, pkg: String, clz: String) : Boolean {
        if (pkg.isEmpty()) {
            return false
        }
        if (this.installedPackages.contains(pkg)) {
            val homeCom = IntentUtils.getHomeComponent(ctx)
            return homeCom.packageName == pkg
        } else {
            return false
        }
    }

    fun isInstalledPackage(pkg: String) : Boolean {
        return this.installedPackages.contains(pkg)
    }

    /**
     * Tests systemPackages for one fixed package name, so it can only hold after
     * refreshSystemPackages has loaded the list.
     */
    fun isWifiWhitelisted(): Boolean {
        return this.systemPackages.contains("com.alvato.applock.wifi")
    }

    fun isSystemPackage(pkg : String) : Boolean {
        return this.systemPackages.contains(pkg)
    }

    /**
     * Counts as showing while either a controller or an activity is set, so clearActivity alone
     * does not end it when a controller remains.
     */
    open fun isShowing() : Boolean {
        return controller != null || activity != null
    }

    protected open fun onContextReady(ctx: Context) {

    }

    open fun onAppOpened(ctx: Context, pkg: String) {

    }

    open fun onAppSwitched(ctx: Context, pkg: String, force: Boolean) {

    }

    /** Shows the lock for pkg as an overlay window. */
    open fun onAppLocked(ctx: Context, pkg: String, isTrustedApp: Boolean) {

    }

    /**
     * Always reports the app as not trusted to onAppLocked.
     */
    protected fun onLockRequired(ctx: Context, pkg: String) {
        onAppLocked(ctx, pkg, false)
    }

    /** True when pkg is one of the locked packages. */
    fun isBlocked(pkg: String): Boolean = isSystemPackage(pkg)

    /** True while a lock screen is shown. */
    fun isLocked(): Boolean = isShowing()

    open fun showLockWindow(ctx: Context, pkg: String, force: Boolean = false) {

    }

    open fun onResume(ctx: Context) {

    }

    open fun onDismiss() {

    }

    open fun onStart() {

    }

    open fun onStop() {

    }

    open fun onPause() {

    }

    // Extend app lock screen cover
    protected open fun refreshSystemPackages() {
        // The DAO list is extended in place. For example, a locked com.android.vending also covers
        // both package installers, systemui adds two recents packages, and settings adds a
        // security center package.
        val list = LockAppDao.getAllLockedPackages()
        if (list.contains("com.android.vending")) {
            list.add("com.android.packageinstaller")
            list.add("com.google.android.packageinstaller")
        }
        if (list.contains("com.android.systemui")) {
            list.add("com.vivo.upslide")
            list.add("com.coloros.recents")
        }
        if (list.contains("com.android.settings")) {
            list.add("com.miui.securitycenter")
        }
        // Clear then addAll so the field reflects only this refresh while keeping the same lazily
        // created list.
        this.systemPackages.clear()
        this.systemPackages.addAll(list)
    }

}
