/*
 * Shows one break-in record's photo full screen and lets the user delete it. The record arrives
 * from start as a bundle under "EXTRA_BUNDLE" and is rebuilt by reflection in readExtras. That
 * record then drives loadImage, so readExtras must run before loadImage in onCreate. Deleting goes
 * through a confirmation dialog and AlertViewModel.deleteAlert, then finishes with RESULT_OK,
 * which the caller uses to reload its list.
 */
package com.alvato.applock.ui.breakin.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.alvato.applock.R.id as ViewIds
import app.breakin.BreakinRecord
import app.qualeza.CoverStyle
import app.broadcast.DialogHelper
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.breakin.alert.viewmodel.AlertViewModel
import analytics.AnalyticsLogger
import app.util.SystemInfoUtils
import com.alvato.applock.R
import androidx.core.view.updatePadding
import com.alvato.support.core.exts.displayCutoutEdgeMode
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.immersiveStatusBar
import com.alvato.support.core.exts.toBundle
import com.alvato.support.media.image.BigImageView
import com.alvato.support.media.image.ImageSource

class BreakinPhotoActivity : BaseActivity(), Marker {
    private val viewModel by lazy {
        ViewModelProvider(this).get(AlertViewModel::class.java)
    }
    /**
     * Stays BreakinRecord.empty when the intent carries no bundle, and loadImage then works from
     * that empty record.
     */
    private var record = BreakinRecord.empty

    companion object {
        /**
         * The activity is started for a result so the caller learns of a deletion. The item is
         * flattened with toBundle and read back by readExtras under the same extra key.
         */
        fun start(act: Activity, requestCode: Int, item: BreakinRecord) {
            val intent = Intent(act, BreakinPhotoActivity::class.java)
            intent.putExtra("EXTRA_BUNDLE", item.toBundle())
            act.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_breakin_photo)
        this.immersiveStatusBar()
        this.displayCutoutEdgeMode()
        readExtras()
        setupToolbar()
        loadImage()
        trackPageView()
    }

    /**
     * setResult must come before finish so the caller's onActivityResult receives RESULT_OK. The
     * loading view is never dismissed here because the activity closes.
     */
    private fun deleteRecord() {
        showLoading(false)
        viewModel.deleteAlert(this, record) {
            this.setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun trackPageView() {
        AnalyticsLogger.instance.logEvent(this, "breakin_photo_pv")
    }

    private fun readExtras() {
        intent.getBundleExtra("EXTRA_BUNDLE")?.let { bundle ->
            // Fill a new record's fields from the bundle values stored under each field name
            val model = BreakinRecord::class.java.newInstance()
            // Each field's type is judged from its default value on the new instance, so a field
            // whose default is null or of an unlisted type matches no branch and keeps that
            // default. Missing keys give the Bundle defaults: 0, false or an empty string.
            // newInstance needs a no-argument constructor.
            for (field in model.javaClass.declaredFields) {
                field.isAccessible = true
                when (field.get(model)) {
                    is Byte -> field.setByte(model, bundle.getByte(field.name))
                    is Double -> field.setDouble(model, bundle.getDouble(field.name))
                    is Short -> field.setShort(model, bundle.getShort(field.name))
                    is Float -> field.setFloat(model, bundle.getFloat(field.name))
                    is Int -> field.setInt(model, bundle.getInt(field.name))
                    is Long -> field.setLong(model, bundle.getLong(field.name))
                    is Boolean -> field.setBoolean(model, bundle.getBoolean(field.name))
                    is String -> field.set(model, bundle.getString(field.name, ""))
                }
            }
            record = model
        }
    }

    private fun loadImage() {
        val options = ImageSource.fromPath(record.getPhotoPath(this))
        findViewById<BigImageView>(ViewIds.imvBreakinPhoto).setImage(options)
    }

    private fun setupToolbar() {
        this.setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        findViewById<Toolbar>(ViewIds.toolbar)
                .updatePadding(top = SystemInfoUtils.getStatusBarHeight(this))
        findViewById<Toolbar>(ViewIds.toolbar).setTitleTextColor(this.getColorCompat(R.color.textColorWhite))
        findViewById<Toolbar>(ViewIds.toolbar).title = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_breakin_photo, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_delete -> {
                DialogHelper.showMediaViewerDeleteDialog(this, supportFragmentManager) {
                    deleteRecord()
                }
            }
        }
        return true
    }

    override fun getThemeType(): CoverStyle = CoverStyle.COMMON_POPUP
}
