/*
 * Hosts the four main tab pages in one container and switches between them from a bottom
 * navigation bar. setupFragments must run before any navigation: it fills the fragments list,
 * clears whatever already sits in the container, and shows only the home page. Each tab selection
 * then calls showFragment, which shows the chosen page and hides the rest in one transaction.
 * Pages call back through onFragmentShow and onFragmentRefresh, which do nothing here unless a
 * subclass overrides them.
 */
package com.alvato.applock.ui.main.controller

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.alvato.applock.R
import com.alvato.applock.ui.clean.controller.CleanFragment
import com.alvato.applock.ui.settings.controller.SettingsFragment
import com.alvato.applock.ui.vault.controller.VaultKeyFragment
import app.review.UpdateFlow
import app.ui.base.BaseActivity

abstract class MainTabActivity : BaseActivity(), BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener {
    protected val fragments: MutableList<MainBaseFragment> by lazy {mutableListOf()}
    protected val homeFragment by lazy { HomeKeyFragment.create() }
    protected val vaultFragment by lazy { VaultKeyFragment.newInstance() }
    protected val cleanFragment by lazy { CleanFragment.newInstance() }
    protected val settingsFragment by lazy { SettingsFragment.newInstance() }

    protected val navigator by lazy { UpdateFlow(this)}

    /**
     * Clearing first keeps a repeated call from listing each page twice.
     */
    protected fun setupFragments() {
        fragments.clear()
        fragments.add(homeFragment)
        fragments.add(vaultFragment)
        fragments.add(cleanFragment)
        fragments.add(settingsFragment)

        val transaction = supportFragmentManager.beginTransaction()
        // Removes fragments already attached to the container, such as ones the fragment manager
        // restored, so no page ends up attached twice.
        supportFragmentManager.fragments.filter { it.id == R.id.container }.forEach { transaction.remove(it) }
        fragments.forEach {
            transaction.add(R.id.container, it)
            if (it is HomeKeyFragment) {
                transaction.show(it)
                // Each page's own markVisible or markHidden call mirrors the show or hide in the
                // transaction.
                it.markVisible()
            } else {
                transaction.hide(it)
                it.markHidden()
            }
        }
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved; any other failure is only printed, and the tabs keep their previous state.
        try {
            transaction.commitAllowingStateLoss()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Pages are matched by equality, so passing a page that is not in the list hides every page.
     */
    protected fun showFragment(fragment: MainBaseFragment) {
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEach {
            if (it == fragment) {
                transaction.show(it)
                fragment.markVisible()
            } else {
                transaction.hide(it)
                it.markHidden()
            }
        }
        try {
            transaction.commitAllowingStateLoss()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_app -> {
                showFragment(homeFragment)
            }
            R.id.navigation_clean -> {
                showFragment(cleanFragment)
            }
            R.id.navigation_settings -> {
                showFragment(settingsFragment)
            }
            R.id.navigation_vault -> {
                showFragment(vaultFragment)
            }
        }
        // Returning true for every id, including unknown ones, makes the bar mark the tapped item
        // as selected.
        return true
    }

    /**
     * Tapping the current tab again does nothing.
     */
    override fun onNavigationItemReselected(item: MenuItem) {

    }

    open fun onFragmentShow() {}

    open fun onFragmentRefresh() {}
}
