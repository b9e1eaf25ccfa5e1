/*
 * Shows the cover grid backed by PortraitCoverAdapter, with 3 columns in portrait and 6 otherwise,
 * and makes a tapped cover the selected one.
 */
package com.alvato.applock.ui.theme.controller

import android.os.Bundle
import android.view.View
import app.broadcast.AppPreferences
import com.alvato.support.core.exts.attachContext2

/**
 * Covers here are cropped with isPortraitCrop false, listed from listByLand(false) and chosen
 * through qualeZaPortId.
 */
class PresetCoverFragment : BaseCoverFragment() {

    companion object {
        fun newInstance(): PresetCoverFragment {
            return PresetCoverFragment()
        }

    }

    override fun createPresenter(): app.ui.cover.adapter.CoverListAdapter {
        return app.ui.cover.adapter.PortraitCoverAdapter(attachContext2)
    }

    override fun isPortraitCrop(): Boolean {
        return false
    }

    override fun getSpanCount(isLand: Boolean): Int {
        return if (isLand) 6 else 3
    }

    override fun onItemClick(position: Int) {
        // A position with no item is ignored.
        val qualeZa = presenter.getItem(position)?: return

        AppPreferences.setQualeZaPortId(qualeZa.uid)
        // Setting coverId lets the adapter show the new selection without reloading the list.
        presenter.coverId = qualeZa.uid
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the base setup, so the adapter is already attached. The selection and the
        // list are reloaded from preferences and CoverDao each time the view is created.
        presenter.coverId = AppPreferences.getQualeZaPortId()
        presenter.items = app.qualeza.CoverDao.listByLand(false).toMutableList()
    }
}
