/*
 * Toolbar overlay for a lock screen. On Android M and later it inflates its own menu and sends
 * item clicks to a handler that consumes them without acting; once attached, it shows the
 * fingerprint item according to the fingerprint preference and resets its button. Below M the
 * legacy path does nothing. Toolbar lookups go through a small per-view id cache.
 */
package com.alvato.applock.modules.lock.api

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.alvato.applock.R
import com.alvato.applock.modules.lock.core.LockOverView
import com.alvato.applock.R.id as ViewIds
import app.broadcast.AppPreferences

class RLockMenuView(context: Context) : LockOverView(context) {
    init {
        applyInitialTheme(context)
    }

    private fun applyInitialTheme(context: Context) {

    }

    override fun onOverlayAttached() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val menu = (findViewCached(ViewIds.toolbar) as Toolbar).menu
            setupFingerprintMenu(menu)
        }
    }

    private fun setupLegacyMenu() {

    }

    override fun getMenuRes(): Int {
        return R.menu.menu_rlock_over
    }

    @SuppressLint("RestrictedApi")
    override fun setupListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (findViewCached(ViewIds.toolbar) as Toolbar).setContentInsetStartWithNavigation(0)
            (findViewCached(ViewIds.toolbar) as Toolbar).inflateMenu(getMenuRes())
            (findViewCached(ViewIds.toolbar) as Toolbar).setOnMenuItemClickListener { item -> handleMenuItem(item) }
        }else {
            setupLegacyMenu()
        }
    }

    protected fun handleMenuItem(item: MenuItem): Boolean {
        return true
    }

    protected fun setupFingerprintMenu(menu: Menu): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // findItem yields null if setupListeners has not yet inflated the menu, and the method
            // then returns false; below M it returns true without touching anything.
            val item = (findViewCached(ViewIds.toolbar) as Toolbar).menu.findItem(R.id.action_fingerprint) ?: return false

            item.isVisible = AppPreferences.getFingerprintAuthEnabled()

            // The type check keeps a missing or different action view from failing the cast, and
            // state 0 clears any leftover tint.
            if (item.actionView is FingerprintMenuButton) {
                this.fingerprintButton = item.actionView as FingerprintMenuButton
                this.fingerprintButton?.setFingerprintState(0)
            }
        }

        return true
    }

    private var viewCache2: HashMap<Int, View?>? = null

    private fun findViewCached(id: Int): View? {
        if (viewCache2 == null) {
            viewCache2 =  HashMap()
        }
        // A null result is stored too, but the elvis treats it as a miss, so an id absent from the
        // layout is searched again on each call.
        return viewCache2!![id] ?: findViewById<View>(id).also { viewCache2!![id] = it }
    }
}
