/*
 * A guide panel that asks for usage-access and overlay permissions, with sub-rows shown according
 * to which permissions are still missing. updateVisibility reads both permissions from
 * PermissionChecker and sets the panel's and rows' visibility. Tapping the guide text rechecks the
 * usage permission and reports the result to the listener. While visible, the panel consumes all
 * touches so the views beneath do not react.
 */
package com.alvato.applock.ui.main.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.alvato.applock.R
import app.util.PermissionChecker
import app.ui.deferredview.BaseFrameLayout

class MainPmsGuideView : BaseFrameLayout {

    var listener: PmsGuideListener? = null

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        setupViews(context)
    }

    private fun setupViews(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_main_pms_guide, this, true)
        findViewById<TextView>(R.id.tvGuide).setOnClickListener {
            checkPermissions()
        }
    }

    /**
     * Checks only the usage permission; the overlay permission is not part of this result.
     */
    private fun checkPermissions() {
        if (PermissionChecker.hasUsagePermission(context)) {
            listener?.onPermissionGranted()
        } else {
            listener?.onPermissionDenied()
        }
    }

    fun updateVisibility() {
        // Below Lollipop the panel is always hidden and no permission is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            visibility = GONE
            return
        }

        val isGranted = PermissionChecker.hasUsagePermission(context)
        val isOverlayGranted = PermissionChecker.hasOverlayPermission(context)
        if (isGranted && isOverlayGranted) {
            visibility = GONE
        } else {
            visibility = VISIBLE
            // Usage granted and overlay missing: the usage row is gone and the overlay row shows.
            // Usage missing: the usage row shows and the overlay row stays INVISIBLE, keeping its
            // space in the layout.
            if (isGranted) {
                findViewById<LinearLayout>(R.id.usagePmsView).visibility = GONE
                findViewById<LinearLayout>(R.id.overlayPmsView).visibility = if (isOverlayGranted) GONE else VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.usagePmsView).visibility = VISIBLE
                findViewById<LinearLayout>(R.id.overlayPmsView).visibility = INVISIBLE
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning true consumes every touch, so taps on the panel background never reach views
        // underneath.
        return true
    }

    interface PmsGuideListener {

        fun onPermissionGranted()
        fun onPermissionDenied()
    }
}
