/*
 * A floating action menu whose collapsed and expanded looks are the start and end states of a
 * MotionLayout. Tapping fabMain transitions to the end state. Tapping either menu entry starts a
 * collapse and then reports the secondary action (layMenu1) or the primary action (layMenu2) to
 * the listener. A long press on fabMain reports onLongPress without changing state. While the menu
 * is not at start, a touch down outside the menu container is claimed by onInterceptTouchEvent,
 * and onTouchEvent then collapses the menu. updateLabels switches the upper label, the import
 * title and the icon to match an integer type.
 */
package com.alvato.applock.ui.vault.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R
import kotlinx.android.synthetic.main.view_vault_floating_menu.view.*

class VaultFloatingMenuView : BaseFrameLayout {

    interface Listener {
        fun onPrimaryAction(view: VaultFloatingMenuView)
        fun onSecondaryAction(view: VaultFloatingMenuView)
        fun onLongPress(view: VaultFloatingMenuView)
    }

    // A scratch rectangle that each down event refills, so no rectangle is allocated per touch.
    private val rect by lazy { Rect() }
    // Compares the MotionLayout's current state id with the start and end constraint set ids from
    // the layout.
    private val isAtStart: Boolean get() = motionLayout.currentState == R.id.start
    private val isAtEnd: Boolean get() = motionLayout.currentState == R.id.end

    var listener: Listener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    private fun initView(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_vault_floating_menu, this, true)

        // Swallows clicks on the menu container so they don't reach the views below
        layMenuContainer.setOnClickListener { }
        layMenu1.setOnClickListener {
            collapse()
            // The collapse is requested before the listener runs, so the listener always sees the
            // menu already closing.
            listener?.onSecondaryAction(this@VaultFloatingMenuView)
        }
        layMenu2.setOnClickListener {
            collapse()
            listener?.onPrimaryAction(this@VaultFloatingMenuView)
        }
        fabMain.setOnClickListener {
            motionLayout.transitionToEnd()
        }
        // Returning true consumes the long press, so the click listener doesn't also expand the
        // menu.
        fabMain.setOnLongClickListener {
            listener?.onLongPress(this@VaultFloatingMenuView)
            true
        }

    }

    // While expanded, a touch down outside the menu container is intercepted so it can collapse the menu
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.action
        if (isAtStart) {
            return super.onInterceptTouchEvent(ev)
        }

        when (action) {
            // Only a down event decides interception, and later events of the gesture get the
            // default handling.
            MotionEvent.ACTION_DOWN -> layMenuContainer.getHitRect(rect)
            else -> return super.onInterceptTouchEvent(ev)
        }

        val x = ev.x.toInt()
        val y = ev.y.toInt()
        // For example, a down at (10, 10) with a container rect of (0, 200, 300, 500) is outside
        // it and returns true, so the gesture goes to onTouchEvent, which collapses.
        return if (rect.contains(x, y)) {
            super.onInterceptTouchEvent(ev)
        } else {
            true
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isAtStart) {
            return super.onTouchEvent(event)
        }
        // Once the menu is not at start, every event that reaches here starts a collapse and is
        // consumed, so it doesn't reach views below.
        collapse()
        return true
    }

    fun updateLabels(type: Int) {
        // Only types 3 and 2 get their own texts and icons, and any other value, including 0 or 1,
        // gets the photo album texts.
        when(type) {
            3 -> {
                tvUpperLabel.setText(R.string.operation_create_folder)
                txvImportTitle.setText(R.string.import_files)
                imgUpperIcon.setImageResource(R.drawable.icon_add_file_white)
            }
            2 -> {
                tvUpperLabel.setText(R.string.create_album)
                txvImportTitle.setText(context.getString(R.string.import_items_format, context.getString(R.string.vault_audio)))
                imgUpperIcon.setImageResource(R.drawable.icon_add_audio_white)
            }
            else -> {
                tvUpperLabel.setText(R.string.add_album)
                txvImportTitle.setText(R.string.add_items_from_gallery)
                imgUpperIcon.setImageResource(R.drawable.icon_add_photo_white)
            }
        }
    }

    // Returns true only when a collapse was started from the end state, and false otherwise, so a
    // caller can tell whether the call changed anything.
    fun collapse(): Boolean {
        if (isAtEnd) {
            motionLayout.transitionToStart()
            return true
        }
        return false
    }
}
