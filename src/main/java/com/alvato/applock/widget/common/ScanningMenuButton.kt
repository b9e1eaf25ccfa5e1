/*
 * An action-bar style image button whose image is a scanning drawable built lazily by
 * ScanningDrawableFactory. scanningRequested records whether startScanning or stopScanning was
 * called last. The drawable is stopped on every detach, and on reattach it restarts only if
 * scanning is still requested.
 */
package com.alvato.applock.widget.common

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.alvato.applock.R
import com.alvato.support.core.exts.getDrawableOfAttr
import com.alvato.support.core.exts.setBackgroundCompat

class ScanningMenuButton(context: Context, attrs: AttributeSet) : AppCompatImageButton(context, attrs) {

    /**
     * The lazy delegate receives the factory instance, so the drawable is built on first access,
     * which is the setImageDrawable call during init.
     */
    private val scanningDrawable by lazy(ScanningDrawableFactory(this))

    private var scanningRequested = false

    init {
        setupButton(context)
    }

    private fun setupButton(ctx: Context) {
        setImageDrawable(scanningDrawable)
        setBackgroundCompat(ctx.getDrawableOfAttr(R.attr.actionBarItemBackground))
        contentDescription = null
        isClickable = true
        isFocusable = true
    }

    fun startScanning() {
        scanningRequested = true
        scanningDrawable.start()
    }

    fun stopScanning() {
        scanningRequested = false
        scanningDrawable.stop()
    }

    /**
     * Resumes the drawable after a detach and reattach, as long as stopScanning was not called in
     * between.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (scanningRequested) {
            scanningDrawable.start()
        }
    }

    /**
     * Stops the drawable but leaves scanningRequested unchanged, so onAttachedToWindow can resume
     * it.
     */
    override fun onDetachedFromWindow() {
        scanningDrawable.stop()
        super.onDetachedFromWindow()
    }
}
