/*
 * Base for the main tab pages: content loads with no deferral delay, and show and refresh requests
 * go to the hosting MainTabActivity and are skipped when there is no host.
 */
package com.alvato.applock.ui.main.controller

import app.ui.base.DeferredLoadFragment

abstract class MainBaseFragment : DeferredLoadFragment() {

    override fun getLoadingDelay(): Long {
        return 0L
    }

    protected fun getMainController(): MainTabActivity? {
        return getHostActivity() as MainTabActivity?
    }

    protected fun refreshMainPage() {
        getMainController()?.onFragmentShow()
    }

    protected fun reloadMainPage() {
        getMainController()?.onFragmentRefresh()
    }
}
