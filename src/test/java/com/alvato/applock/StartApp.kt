/*
 * Builds each screen through Robolectric in a loop. The current intent's activity is created,
 * idled and reported by show, and the next intent comes from that activity's started-activity
 * queue or the app's. When no intent is pending, the next queued tap text is clicked on the last
 * screen. A pending pattern is drawn once, on the first pattern view found where nothing else was
 * started. show keeps a running count of printed log entries, so each screen prints only the logs
 * that arrived after the previous screen.
 */
package com.alvato.applock

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.broadcast.AppPreferences
import com.alvato.applock.modules.lock.core.PatternCell
import com.alvato.applock.modules.lock.core.PatternHasher
import com.alvato.applock.modules.lock.core.PatternView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import androidx.preference.PreferenceManager
import java.io.File

/**
 * The start command (not a test of a job): starts the app as Android would, from the manifest's
 * Application and the package manager's LAUNCHER activity (or -Dstart.activity=<class>), follows the
 * activities it starts until one stays, and prints each screen's visible texts with a picture of it
 * under target/screens/. With -Dstart.pattern=<cells> (digits row*3+column, e.g. 0125) the run begins after
 * the first run: that pattern and an email are saved, and the pattern is drawn on the first screen that
 * asks for one. With -Dstart.taps=<text>,<text> each text's view is tapped in turn on the screen that stays.
 * With -Dstart.days=<n> the run is n days after install and today's update check is done. The update
 * check and review prompt print what they log.
 *
 *     mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Number of ShadowLog entries already looked at.
     */
    private var logged = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // An explicit class from start.activity wins; otherwise the launcher intent is used, which
        // is null if the package has none, and then the loop does nothing.
        var intent: Intent? = System.getProperty("start.activity")?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        var pattern = System.getProperty("start.pattern")?.takeIf { it.isNotEmpty() }
        if (pattern != null) {
            // Each digit d becomes row d/3, column d%3: 0125 gives (0,0), (0,1), (0,2), (1,2).
            PatternHasher.savePattern(app, pattern.map { PatternCell((it - '0') / 3, (it - '0') % 3) })
            AppPreferences.setUserEmail("user@example.com")
        }
        System.getProperty("start.days")?.toLongOrNull()?.let { days ->
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("app_install_time", System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L).commit()
            // Stamping the update check time marks today's check as done.
            AppPreferences.setAppUpdateCheckTime()
        }
        // An absent or empty property gives an empty queue; blank entries between commas are
        // dropped.
        val taps = ArrayDeque(System.getProperty("start.taps").orEmpty().split(',').filter { it.isNotEmpty() })
        var step = 0
        var activity: Activity? = null
        // Stops after 20 steps, so screens that keep starting each other cannot loop forever.
        while ((intent != null || taps.isNotEmpty()) && step < 20) {
            if (intent == null) {
                val text = taps.removeFirst()
                println("   tapping $text")
                tapText(activity!!.window.decorView, text)
                shadowOf(Looper.getMainLooper()).idle()
                show(++step, activity)
                // The screen the tap started, if any, becomes the next step.
                intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
                continue
            }
            val name = intent.component?.className
            // An intent without a component would need the system to resolve it, so it is printed
            // and dropped.
            if (name == null) {
                println("   (asks the system: ${intent.action})")
                intent = null
                continue
            }
            step++
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            show(step, activity)
            intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            // The pattern view is looked for only when nothing else was started and a pattern is
            // still pending.
            val board = if (intent == null && pattern != null) find(activity.window.decorView) else null
            if (board != null) {
                println("   drawing pattern $pattern")
                drawPattern(board, pattern!!)
                // Clearing the pattern means it is drawn once only; the screen that the drawing
                // starts is then followed.
                pattern = null
                intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            }
        }
    }

    private fun show(step: Int, activity: Activity) {
        val root = activity.window.decorView
        println("== Screen $step: ${activity.javaClass.name}${if (activity.isFinishing) " (finished)" else ""}")
        texts(root).forEach { println("   $it") }
        // Takes only the entries added since the last screen and advances the count.
        val logs = ShadowLog.getLogs().drop(logged).also { logged += it.size }
        logs.filter { it.tag == "AppUpdateFlow" || it.tag == "AppReviewFlow" || it.msg.startsWith("event app_review") }
            .forEach { println("   log ${it.tag}: ${it.msg}") }
        // A view that is not laid out has zero size, and Bitmap.createBitmap rejects that, so no
        // picture is taken.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The name carries the step and the activity, so repeated screens do not overwrite
            // each other.
            val file = File("target/screens/$step-${activity.javaClass.simpleName}.png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   picture: ${file.path}")
        }
    }

    /**
     * Searches depth first through visible views for a TextView whose text equals text exactly. It
     * then clicks the nearest clickable view from that TextView up through its parents. A match
     * with no clickable ancestor yields false, and the search moves on.
     */
    private fun tapText(view: View, text: String): Boolean =
        if (view.visibility != View.VISIBLE) false
        else if (view is TextView && view.text.toString() == text) generateSequence(view as View) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick() ?: false
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).any { tapText(g.getChildAt(it), text) } } ?: false

    /**
     * Searches depth first, the root included, and returns the first PatternView found.
     */
    private fun find(view: View): PatternView? = view as? PatternView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * Hidden subtrees are skipped; a view's own text comes before its children's, in child order.
     */
    private fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        if (view !is ViewGroup) return own
        return own + (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }
}

/** Draws cells (digits row*3+column) on a laid-out pattern view with the touches of a finger. */
fun drawPattern(board: View, cells: String) {
    // All events share one timestamp.
    val time = SystemClock.uptimeMillis()
    val points = cells.map { c ->
        val n = c - '0'
        // Cells form a 3 by 3 grid inside the padding. On a 900-pixel-wide view with no padding
        // each column is 300, so cell 5 (column 2) gets x = 2.5 × 300 = 750.
        val w = (board.width - board.paddingLeft - board.paddingRight) / 3f
        val h = (board.height - board.paddingTop - board.paddingBottom) / 3f
        floatArrayOf(board.paddingLeft + (n % 3 + 0.5f) * w, board.paddingTop + (n / 3 + 0.5f) * h)
    }
    points.forEachIndexed { i, p ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
        // The first centre is a finger-down, and each later centre is a move to it.
        board.dispatchTouchEvent(MotionEvent.obtain(time, time, action, p[0], p[1], 0))
    }
    // Lifting at the last centre ends the gesture; an empty cells string makes last throw.
    board.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, points.last()[0], points.last()[1], 0))
    // Runs what the view posted in answer to the gesture.
    shadowOf(Looper.getMainLooper()).idle()
}
