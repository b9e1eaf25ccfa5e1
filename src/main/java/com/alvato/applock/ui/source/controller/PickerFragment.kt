/*
 * Base for pages hosted by FilePickerActivity. Subclasses override getItems, loadData and
 * toggleSelectAll, read their page type from the EXTRA_TYPE argument, and call reloadPicker to
 * have the host update its file size.
 */
package com.alvato.applock.ui.source.controller

import android.os.Bundle
import app.media.info.MediaInfo
import app.ui.base.BaseFragment

abstract class PickerFragment : BaseFragment() {
    private var pageType = 1

    override fun getLoadingDelay(): Long {
        return this.hashCode().toLong()
    }

    protected fun getPickerActivity(): FilePickerActivity? {
        // The nullable cast gives null when there is no host, but throws ClassCastException if the
        // host is a different activity type.
        return getHostActivity() as FilePickerActivity?
    }

    open fun getItems(): List<MediaInfo> {
        return ArrayList()
    }

    protected fun getPageType(): Int {
        return pageType
    }

    open fun loadData(refresh: Boolean = false) {}
    open fun toggleSelectAll() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, the elvis return keeps pageType at 1. A bundle without EXTRA_TYPE
        // also yields 1.
        pageType = arguments?.getInt("EXTRA_TYPE", 1) ?: return
    }

    protected fun reloadPicker() {
        getPickerActivity()?.updateFileSize()
    }

}
