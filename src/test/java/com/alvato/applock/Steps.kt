/*
 * Collects helpers that tests use to act as a user on Robolectric screens. Every action ends by
 * idling the main looper for 20 ms of virtual time, so work posted in response runs before the
 * next check. waitFor repeats that idling with short real sleeps, so background threads can finish
 * too. The dialog helpers all take the last DialogFragment in the activity's fragment manager as
 * the one on top.
 */
package com.alvato.applock

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What a user's steps need in tests: letting the main looper and the clock run, taps, the next screen. */
object Steps {
    /**
     * Advances the main looper's clock by 20 ms and runs whatever becomes due.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Lets the app's background work and the main looper run until [condition] holds (a few seconds at most). */
    fun waitFor(condition: () -> Boolean) {
        // Makes 300 tries, each sleeping 10 ms of real time and idling 20 ms of looper time; the
        // final assert fails the test if the condition still does not hold.
        repeat(300) {
            if (condition()) return
            Thread.sleep(10)
            idle()
        }
        assertTrue(condition())
    }

    /** Taps row [position] of [list] once it is laid out. */
    fun tapRow(list: RecyclerView, position: Int) {
        // The holder exists only once the row is bound and laid out.
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** The screen [activity] (or, from a non-activity context, the app) started last. */
    fun nextStarted(activity: Activity): Intent =
        shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** The view of the dialog [activity] shows on top. */
    fun dialogView(activity: FragmentActivity): View {
        idle()
        // The last DialogFragment is taken as the top one; requireView throws if it has no view
        // yet.
        return activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView()
    }

    /** Taps the confirm button ([id]) of the dialog [activity] shows on top. */
    fun confirmDialog(activity: FragmentActivity, id: Int) {
        dialogView(activity).findViewById<View>(id).performClick()
        idle()
    }

    /** Types [name] into the name dialog [activity] shows on top and confirms it. */
    fun enterName(activity: FragmentActivity, name: String) {
        dialogView(activity).apply {
            findViewById<EditText>(R.id.edtName).setText(name)
            findViewById<View>(R.id.txvConfirm).performClick()
        }
        idle()
    }

    /** Taps the row of [list] that shows [text]. */
    fun tapRowWithText(list: RecyclerView, text: String) {
        // Only rows currently attached as children are searched, so a row scrolled out of view
        // never matches.
        waitFor { list.children.any { row -> texts(row).contains(text) } }
        list.children.first { row -> texts(row).contains(text) }.performClick()
        idle()
    }

    /**
     * Visibility is not checked, so hidden TextViews count too.
     */
    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString()) else (view as? ViewGroup)?.children?.flatMap { texts(it) }?.toList() ?: emptyList()

    /**
     * Searches depth first, the view itself included, and returns the first match or null.
     */
    fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view !is ViewGroup) return null
        return (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
    }
}
