/*
 * An image view that hands its ImageSource to Glide with a Rotate transform and scales itself
 * under a pinch. setImage and setOrientation each start a new load using both stored values, so
 * the order of the two calls does not matter.
 */
package com.alvato.support.media.image

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.Rotate

/**
 * Shows one image fitted to the view, turned by its orientation; two fingers zoom it from 1x to 4x.
 */
class BigImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    private var source: ImageSource? = null
    private var orientation = 0

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each scale step multiplies the current scale. At 3.5 with factor 1.5 it would be
            // 5.25, which is clamped to 4; it never goes below 1.
            val scale = (scaleX * detector.scaleFactor).coerceIn(1f, 4f)
            scaleX = scale
            scaleY = scale
            return true
        }
    })

    fun setImage(source: ImageSource) {
        this.source = source
        load()
    }

    /** Clockwise rotation in degrees (0, 90, 180, 270). */
    fun setOrientation(degrees: Int) {
        orientation = degrees
        load()
    }

    fun resetZoom() {
        scaleX = 1f
        scaleY = 1f
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        super.onTouchEvent(event)
        // Returning true keeps the rest of each gesture coming here, so the detector sees every
        // finger move.
        return true
    }

    private fun load() {
        val model = source?.model ?: return
        Glide.with(this).load(model).transform(Rotate(orientation)).into(this)
    }
}
