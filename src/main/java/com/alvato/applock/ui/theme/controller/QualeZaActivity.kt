/*
 * Hosts a pager of theme covers under tabs titled portrait and landscape, plus a toolbar and a
 * page-view log. setupPager gives the ViewPager2 its adapter and page callback, then binds the
 * TabLayoutMediator. The mediator asks onConfigureTab for each tab's title by position. Selected
 * pages reach onPageChanged, which does nothing; the other callback overrides only call the base
 * class.
 */
package com.alvato.applock.ui.theme.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.alvato.applock.R
import kotlinx.android.synthetic.main.activity_lock_cover.*
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.ui.cover.adapter.ThemePagerAdapter
import analytics.AnalyticsLogger

class QualeZaActivity : BaseActivity(), Marker, TabLayoutMediator.TabConfigurationStrategy {
    private val pagerAdapter: ThemePagerAdapter by lazy {
        ThemePagerAdapter(this)
    }
    /**
     * Lazy because getString needs the activity's resources, which are not ready at construction.
     */
    private val tabTitles: List<String> by lazy {
        mutableListOf(
            getString(R.string.portrait),
            getString(R.string.landscape)
        )
    }
    /**
     * Lazy because tab_layout and viewPager exist only after setContentView; the first access is
     * in setupPager.
     */
    private val tabMediator: TabLayoutMediator by lazy {
        TabLayoutMediator(tab_layout, viewPager, this)
    }
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            onPageChanged(position)
        }
    }

    companion object Factory {
        fun start(ctx: Context) {
            Intent(ctx, QualeZaActivity::class.java)
                .apply {
                    ctx.startActivity(this)
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_cover)

        setupToolbar()
        setupPager()

        trackPageView()
    }

    private fun onPageChanged(position: Int) {

    }

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "theme_cover_pv")
    }

    private fun setupPager() {
        viewPager.apply {
            // Keeps up to two pages on each side of the current one alive instead of recreating
            // them.
            setOffscreenPageLimit(2)
            adapter = pagerAdapter
            registerOnPageChangeCallback(pageChangeListener)
        }
        tabMediator.apply {
            // attach throws if the mediator is already attached or if the pager has no adapter
            // yet. Detaching first and setting the adapter above avoid both cases.
            detach()
            attach()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        // Position 0 gets the portrait title and 1 the landscape title, from the list order.
        tab.setText(tabTitles[position])
    }
}
