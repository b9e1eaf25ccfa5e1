/*
 * Tests a calculator screen: button clicks build an expression that is evaluated as it is typed,
 * and holding the logo leaves for the app's guide flow. keys maps each typed character to its
 * button so type() can click them in order.
 */
package com.alvato.applock.ui.calculator.controller

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.alvato.applock.R
import com.alvato.applock.ui.settings.controller.GuideFlowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CalculatorActivityTest {
    private val calculator = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()

    private val keys = mapOf(
        '0' to R.id.btnDigit0, '1' to R.id.btnDigit1, '2' to R.id.btnDigit2, '3' to R.id.btnDigit3,
        '4' to R.id.btnDigit4, '5' to R.id.btnDigit5, '+' to R.id.btnOpAdd, '×' to R.id.btnOpMul,
        '÷' to R.id.btnOpDiv, '=' to R.id.btnEq,
    )

    /**
     * getValue throws on a character without a button, which fails the test instead of skipping
     * the key.
     */
    private fun type(keyPresses: String) = keyPresses.forEach { calculator.findViewById<View>(keys.getValue(it)).performClick() }

    private fun text(id: Int) = calculator.findViewById<TextView>(id).text.toString()

    @Test
    fun typedExpressionsAreComputedAndShown() {
        type("12+3×4")
        assertEquals("12+3×4", text(R.id.txvInput))
        // 12+3×4 evaluates to 24, not 60, so × binds before +.
        assertEquals("= 24", text(R.id.txvResult))
        type("=")
        // "=" moves the result into the input field.
        assertEquals("24", text(R.id.txvInput))

        // A long press on back clears the input, so the next expression starts empty.
        calculator.findViewById<View>(R.id.btnBack).performLongClick()
        type("5÷0")
        assertEquals("5÷0", text(R.id.txvInput))
        // Division by zero leaves the result line blank rather than showing a value.
        assertEquals("", text(R.id.txvResult))
    }

    @Test
    fun holdingTheLogoOpensTheRealApp() {
        val time = SystemClock.uptimeMillis()
        calculator.findViewById<View>(R.id.vAnimLogo).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // ACTION_DOWN is sent with no ACTION_UP and 1200 ms then pass, so the press counts as a
        // hold; the screen starts GuideFlowActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals(GuideFlowActivity::class.java.name, shadowOf(calculator).nextStartedActivity.component!!.className)
        assertTrue(calculator.isFinishing)
    }
}
