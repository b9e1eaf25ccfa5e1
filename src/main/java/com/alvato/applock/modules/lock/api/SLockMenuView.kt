/*
 * Toolbar overlay for a lock screen that inflates its menu on every Android version, passes the
 * help item to the listener and, once attached, shows or hides the fingerprint item by preference.
 * It also answers false from areOverlaysEnabled. Toolbar lookups go through a per-view id cache.
 */
package com.alvato.applock.modules.lock.api

import android.annotation.SuppressLint
import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.alvato.applock.R
import com.alvato.applock.modules.lock.core.LockOverView
import com.alvato.applock.R.id as ViewIds
import app.broadcast.AppPreferences

class SLockMenuView(context: Context) : LockOverView(context) {
    init {
        applyInitialTheme(context)
    }

    private fun applyInitialTheme(context: Context) {

    }

    override fun onOverlayAttached() {
        val menu = (findViewCached(ViewIds.toolbar) as Toolbar).menu
        setupFingerprintMenu(menu)
    }

    override fun areOverlaysEnabled(): Boolean {
        return false
    }

    override fun getMenuRes(): Int {
        return R.menu.menu_slock_over
    }

    @SuppressLint("RestrictedApi")
    override fun setupListeners() {
        (findViewCached(ViewIds.toolbar) as Toolbar).setContentInsetStartWithNavigation(0)
        (findViewCached(ViewIds.toolbar) as Toolbar).inflateMenu(getMenuRes())
        (findViewCached(ViewIds.toolbar) as Toolbar).setOnMenuItemClickListener { item -> handleHelpMenuItem(item) }
    }

    protected fun handleHelpMenuItem(item: MenuItem): Boolean {
        // Only the help item reaches listener?.onSubmit, and nothing happens when no listener is
        // set; true is returned for every item, so the toolbar treats each click as handled.
        if (item.itemId == R.id.action_help) {
            listener?.onSubmit(this@SLockMenuView)
        }
        return true
    }

    protected fun setupFingerprintMenu(menu: Menu): Boolean {
        val item = (findViewCached(ViewIds.toolbar) as Toolbar).menu.findItem(R.id.action_fingerprint)
        if (item != null) {
            item.isVisible = AppPreferences.getFingerprintAuthEnabled()

            if (item.actionView is FingerprintMenuButton) {
                this.fingerprintButton = item.actionView as FingerprintMenuButton
                this.fingerprintButton?.setFingerprintState(0)
            }
        }
        // Returns false whether or not the fingerprint item was found; a null item means
        // setupListeners has not yet inflated the menu.
        return false
    }

    private var viewCache5: HashMap<Int, View?>? = null

    private fun findViewCached(id: Int): View? {
        if (viewCache5 == null) {
            viewCache5 =  HashMap()
        }
        // Cached null entries count as misses, so ids missing from the layout are searched again.
        return viewCache5!![id] ?: findViewById<View>(id).also { viewCache5!![id] = it }
    }
}
