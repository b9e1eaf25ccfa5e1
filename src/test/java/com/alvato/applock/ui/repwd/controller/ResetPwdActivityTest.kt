/*
 * Checks the two routes by which ResetPwdActivity leads to PatternSettingActivity. In the first, a
 * typed answer must match the stored security answer exactly. In the second, a bundled web page
 * reports an email through its "client" JavaScript interface, and the page activity returns
 * RESULT_OK only for the stored account email; the reset screen acts on that result.
 */
package com.alvato.applock.ui.repwd.controller

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import app.auth.google.GoogleVerifyWebController
import app.broadcast.AppPreferences
import com.alvato.applock.R
import com.alvato.applock.Steps
import com.alvato.applock.ui.lock.controller.PatternSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResetPwdActivityTest {

    @Test
    fun onlyTheExactSecurityAnswerOpensThePatternSetting() {
        AppPreferences.setSecurityQuestion("First pet?")
        AppPreferences.setSecurityAnswer("Rex")
        val screen = Robolectric.buildActivity(ResetPwdActivity::class.java).setup().get()
        val answer = screen.findViewById<EditText>(R.id.edtAnswer)
        val verify = screen.findViewById<View>(R.id.txvQuestionVerify)

        // A case change and a trailing space are both rejected, each with the error toast and no
        // activity started.
        for (wrong in listOf("rex", "Rex ")) {
            answer.setText(wrong)
            verify.performClick()
            Steps.idle()
            assertEquals(screen.getString(R.string.security_answer_error), ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(screen).nextStartedActivity)
        }
        answer.setText("")
        // With an empty answer, the verify button is disabled.
        assertFalse(verify.isEnabled)

        answer.setText("Rex")
        verify.performClick()
        assertEquals(PatternSettingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // On a match, the reset screen starts the pattern setting and finishes itself.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun googleVerifyPageAcceptsOnlyTheAccountEmail() {
        AppPreferences.setUserEmail("owner@example.com")
        val screen = Robolectric.buildActivity(ResetPwdActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.txvAccountVerify).performClick()
        // The account check is started for a result, which the reset screen acts on at the end of
        // the test.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(GGVerifyWebActivity::class.java.name, request.intent.component!!.className)

        // Each call builds a new page from the same request intent, checks that it loaded the
        // bundled asset, and returns the object registered as "client".
        fun openPage(): Pair<Activity, GoogleVerifyWebController> {
            val page = Robolectric.buildActivity(GGVerifyWebActivity::class.java, request.intent).setup().get()
            val web = Steps.find(page.window.decorView, WebView::class.java)!!
            assertEquals("file:///android_asset/html/verify_applock.html", shadowOf(web).lastLoadedUrl)
            return page to shadowOf(web).getJavascriptInterface("client") as GoogleVerifyWebController
        }
        // The local page hands the account to the page's JavaScript interface.
        val asset = screen.assets.open("html/verify_applock.html").bufferedReader().readText()
        assertTrue(asset.contains("client.verifiedEmail("))

        val (other, otherClient) = openPage()
        // Any email but the stored one finishes the page with RESULT_CANCELED.
        otherClient.verifiedEmail("someone@example.com")
        assertTrue(other.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)

        val (page, client) = openPage()
        // The stored email finishes the page with RESULT_OK.
        client.verifiedEmail("owner@example.com")
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)

        // Handing RESULT_OK back to the reset screen makes it start the pattern setting.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(PatternSettingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
