/*
 * A FrameLayout with a switch that takes touch handling away from its children.
 */
package com.alvato.applock.ui.theme.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * A frame whose children can be shown as a preview only: while interceptTouch is set, every touch
 * stops here and none reaches them.
 */
class InterceptFrameLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    private var interceptTouch = false

    fun setInterceptTouch(intercept: Boolean) {
        interceptTouch = intercept
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning true takes every gesture from the children and routes it to onTouchEvent
        // below.
        return interceptTouch || super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Consuming the event here also keeps it from reaching views behind the frame.
        return interceptTouch || super.onTouchEvent(event)
    }
}
