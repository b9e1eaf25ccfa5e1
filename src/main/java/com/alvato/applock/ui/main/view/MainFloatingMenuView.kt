/*
 * A floating action menu whose open and closed states are the end and start states of a
 * MotionLayout. Tapping the FAB runs the transition to the end state, and closeMenu runs it back
 * to start. While the menu is not at start, the two touch overrides act as a dismiss layer.
 * onInterceptTouchEvent claims any ACTION_DOWN that falls outside the menu container, and
 * onTouchEvent then closes the menu and consumes the event. Item clicks close the menu before
 * notifying the listener.
 */
package com.alvato.applock.ui.main.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.motion.widget.MotionLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alvato.applock.R
import app.ui.deferredview.BaseFrameLayout

class MainFloatingMenuView : BaseFrameLayout {

    /**
     * Reused by every ACTION_DOWN hit test, so intercepting a touch does not allocate a new Rect.
     */
    private val rect: Rect by lazy { Rect() }
    /**
     * All callbacks use a safe call, so clicks still close the menu but notify no one while this
     * is null.
     */
    var listener: FloatingMenuListener? = null

    // Swallows clicks on the menu container so they don't reach the views below.
    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        setupViews(context)
    }

    private fun setupViews(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_main_floating_menu, this, true)

        findViewById<LinearLayout>(R.id.clMenuContainer).setOnClickListener(EmptyClickListener)

        // closeMenu runs before the callback, so the menu starts closing whatever the listener
        // does.
        findViewById<LinearLayout>(R.id.llAddApp).setOnClickListener {
            closeMenu()
            listener?.onPrimaryItemClick(this)
        }
        findViewById<LinearLayout>(R.id.llLockRecord).setOnClickListener {
            closeMenu()
            listener?.onSecondaryItemClick(this)
        }
        // Only opens the menu; closing comes from closeMenu, through item clicks or touches
        // outside the container.
        findViewById<FloatingActionButton>(R.id.fabMenu).setOnClickListener()  {
            val motionLayout = findViewById<MotionLayout>(R.id.motionLayout)
            motionLayout.transitionToEnd()
        }
        // Returning true consumes the long press, so the plain click handler does not also open
        // the menu.
        findViewById<FloatingActionButton>(R.id.fabMenu).setOnLongClickListener {
            listener?.onMenuLongPress(this)
            true
        }
    }

    /**
     * Compares the MotionLayout's current state id with the start constraint set; the touch
     * handling treats anything else as an open menu.
     */
    private fun isAtStart(): Boolean {
        val motionLayout = findViewById<MotionLayout>(R.id.motionLayout)
        return motionLayout.currentState == R.id.start
    }

    private fun isAtEnd(): Boolean {
        val motionLayout = findViewById<MotionLayout>(R.id.motionLayout)
        return motionLayout.currentState == R.id.end
    }

    /**
     * For example, with the container's hit rect at (0,400)-(300,800), a down at (150,200) is
     * intercepted, while one at (150,500) reaches the menu items.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (isAtStart()) return super.onInterceptTouchEvent(ev)

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                val view = findViewById<LinearLayout>(R.id.clMenuContainer)
                view.getHitRect(rect)
                return if (rect.contains(ev.x.toInt(), ev.y.toInt())) {
                    super.onInterceptTouchEvent(ev)
                } else {
                    true
                }
            }
            else -> {
                return super.onInterceptTouchEvent(ev)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // At start the view behaves like a plain frame layout and passes touches on normally.
        if (isAtStart()) {
            return super.onTouchEvent(event)
        }

        // Every event that reaches here while not at start is consumed; closeMenu only starts a
        // transition when the state is exactly end.
        closeMenu()
        return true
    }

    /**
     * Returns true only when a transition back to start was begun, so a caller can tell whether
     * there was an open menu to close.
     */
    fun closeMenu(): Boolean {
        if (isAtEnd()) {
            val motionLayout = findViewById<MotionLayout>(R.id.motionLayout)
            motionLayout.transitionToStart()
            return true
        }

        return false
    }

    interface FloatingMenuListener {

        fun onMenuLongPress(view: MainFloatingMenuView)
        fun onPrimaryItemClick(view: MainFloatingMenuView)
        fun onSecondaryItemClick(view: MainFloatingMenuView)
    }
}
