/*
 * Shows the break-in alert screen: a switch that turns alerts on or off and a list of logged
 * break-in records read from BreakinLogDao. Opening the screen sets the stored alert time to 0 and
 * every record's state to 1 before the list is loaded. Tapping a record opens BreakinPhotoActivity
 * for a result, and a RESULT_OK reply with request code 16 reloads the list. The toolbar's delete
 * action asks for confirmation, deletes the records through AlertViewModel and reloads the list.
 * Each reload calls invalidateOptionsMenu so that onPrepareOptionsMenu can enable or dim that
 * action from the current record count.
 */
package com.alvato.applock.ui.breakin.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R.id as ViewIds
import app.breakin.BreakinLogDao
import app.breakin.BreakinRecord
import app.breakin.BreakinStorage
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.broadcast.PermissionHelper
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.breakin.alert.adapter.AlertListAdapter
import app.breakin.alert.viewmodel.AlertViewModel
import analytics.AnalyticsLogger
import com.alvato.applock.R
import com.alvato.applock.widget.common.SettingsItemView

class BreakinActivity : BaseActivity(), Marker, AlertListAdapter.ItemClickListener {
    private val viewModel by lazy {
        ViewModelProvider(this).get(AlertViewModel::class.java)
    }
    private val adapter by lazy { AlertListAdapter(this) }
    companion object {
        fun start(ctx: Context) {
            val intent = Intent(ctx, BreakinActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    /**
     * resetAlertState runs before refreshList so the records loaded into the adapter already carry
     * the state it sets, and setupList attaches the adapter to the RecyclerView before refreshList
     * fills it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_breakin)
        resetAlertState()
        setupToolbar()
        setupList()
        refreshList()
        updateSwitch()
        trackPageView()
    }

    private fun updateSwitch() {
        findViewById<SettingsItemView>(ViewIds.itvBreakinAlert).setSwitchChecked(BreakinStorage.isEnabled(this))
    }

    /**
     * Turning alerts off takes effect at once. Turning them on goes through checkCameraPermission,
     * and only onPermissionGranted checks the switch and writes the preference, so the switch
     * stays unchecked unless that callback runs.
     */
    private fun toggleBreakin() {
        val switchView = findViewById<SettingsItemView>(ViewIds.itvBreakinAlert)
        if (switchView.isSwitchChecked()) {
            switchView.setSwitchChecked(false)
            AppPreferences.setBreakinAlertEnable(false)
        } else {
            checkCameraPermission({
                onPermissionGranted()
            })
        }
    }

    override fun onPermissionGranted() {
        super.onPermissionGranted()
        findViewById<SettingsItemView>(ViewIds.itvBreakinAlert).setSwitchChecked(true)
        AppPreferences.setBreakinAlertEnable(true)
    }

    /**
     * Passes the adapter's whole current list to deleteAlerts. The loading view stays up until the
     * callback runs, and the callback then reloads the list from BreakinLogDao.
     */
    private fun deleteSelected() {
        showLoading(false)
        viewModel.deleteAlerts(this, adapter.items) {
            dismissLoadingFragment()
            refreshList()
        }
    }

    private fun refreshList() {
        adapter.items = BreakinLogDao.getAll()
        // The empty-state text shows only when the loaded list is empty. invalidateOptionsMenu
        // then re-runs onPrepareOptionsMenu so the delete action matches the new record count.
        findViewById<TextView>(ViewIds.txvNoAlerts).visibility = if (adapter.items.isNotEmpty()) View.GONE else View.VISIBLE
        invalidateOptionsMenu()
    }

    private fun trackPageView() {
        AnalyticsLogger.instance.logEvent(this, "breakin_pv")
    }

    private fun resetAlertState() {
        AppPreferences.setBreakinAlertTime(0)
        BreakinLogDao.setStateForAll(1)
    }


    private fun setupList(){
        findViewById<SettingsItemView>(ViewIds.itvBreakinAlert).setOnClickListener {
            toggleBreakin()
        }
        findViewById<RecyclerView>(ViewIds.rlvBreakinList).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.rlvBreakinList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.rlvBreakinList).adapter = adapter
        adapter.clickListener = this
    }

    private fun setupToolbar(){
        this.setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_breakin, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val deleteItem = menu.findItem(R.id.action_delete)
        // With no records the delete action is disabled and its icon is drawn at alpha 80 out of
        // 255, so it looks dimmed. Otherwise the action is enabled and the icon is drawn at full
        // opacity.
        if (BreakinLogDao.countAll() == 0) {
            deleteItem.isEnabled = false
            deleteItem.icon.alpha = 80
        } else {
            deleteItem.isEnabled = true
            deleteItem.icon.alpha = 255
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_delete -> {
                DialogHelper.showBreakinClearAllDialog(this, supportFragmentManager) {
                    deleteSelected()
                }
            }
        }
        return true
    }

    override fun onItemClick(item: BreakinRecord) {
        // Request code 16 must match the check in onActivityResult, or a deletion made on the
        // photo screen would not refresh this list.
        BreakinPhotoActivity.start(this, 16, item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            refreshList()
        }
    }
}
