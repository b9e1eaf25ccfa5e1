/*
 * Serves as the base overlay for lock screens. It inflates a shared layout into itself and sets
 * the toolbar's top margin from the status bar height. It then switches between the port and land
 * constraint sets with MotionLayout transitions. Views are looked up once and cached by id.
 * Subclasses supply the menu resource and may hook setupListeners and onOverlayAttached, while the
 * owning lock view sets the listener, overlay flag and fingerprint state.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.MenuRes
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.alvato.applock.R
import com.alvato.applock.modules.lock.api.FingerprintMenuButton
import app.util.SystemInfoUtils

abstract class LockOverView(context: Context) : ThemedView(context) {
    protected var fingerprintButton: FingerprintMenuButton? = null
    var listener: PatternSubmitCallback? = null
    /**
     * applyToolbarMargin reads this through areOverlaysEnabled during construction, before
     * setOverlays can run, so the base implementation sees false there.
     */
    private var isOverlays = false

    private val viewCache: MutableMap<Int, View> = HashMap()

    init {
        applyInitialTheme(context)
    }


    private fun applyInitialTheme(context: Context) {
        // attachToRoot is true so the layout's views become children of this view, which
        // applyToolbarMargin then looks up.
        LayoutInflater.from(context).inflate(R.layout.view_lock_over, this, true)
        applyToolbarMargin()
        setupListeners()
    }

    protected open fun setupListeners() {
    }

    protected open fun areOverlaysEnabled(): Boolean {
        return isOverlays
    }

    protected open fun applyToolbarMargin() {
        // The margin is only applied on KITKAT and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return

        val context: Context = getContext()
        // The same height goes into both constraint sets so the toolbar keeps its offset after
        // animateOrientation switches between them.
        val height = SystemInfoUtils.getStatusBarHeight(context, areOverlaysEnabled())
        (findViewCached(R.id.lockOverLayout) as MotionLayout).getConstraintSet(R.id.port)
            .setMargin(R.id.toolbar, ConstraintSet.TOP, height)
        (findViewCached(R.id.lockOverLayout) as MotionLayout).getConstraintSet(R.id.land)
            .setMargin(R.id.toolbar, ConstraintSet.TOP, height)
    }

    open fun setFingerprintState(state: Int) {
        fingerprintButton?.setFingerprintState(state)
    }

    @MenuRes
    abstract fun getMenuRes(): Int


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        onOverlayAttached()
    }

    open fun onOverlayAttached() {
    }

    /**
     * The first lookup of an id is stored; later calls return the stored view without searching
     * again.
     */
    private fun findViewCached(id: Int): View {
        return viewCache.getOrPut(id) {
            findViewById(id)
        }
    }

    open fun animateOrientation(isLand: Boolean) {
        if (isLand) {
            (findViewCached(R.id.lockOverLayout) as MotionLayout).transitionToEnd()
        } else {
            (findViewCached(R.id.lockOverLayout) as MotionLayout).transitionToStart()
        }
    }

    fun setOverlays(enabled: Boolean) {
        isOverlays = enabled
    }
}
