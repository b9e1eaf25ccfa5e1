/*
 * Checks the About screen and the language picker under Robolectric. The first test reads the
 * version label, the feedback mail intent and the privacy page loaded into the WebView that
 * PrivacyPolicyActivity nests inside flWebContainer. The second test picks a language and checks
 * that it is stored, applied to the configuration of newly built activities and used to pick the
 * localized user-agreement asset, then returns to the default.
 */
package com.alvato.applock.ui.settings.controller

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.LocaleConfig
import com.alvato.applock.R
import com.alvato.applock.ui.common.controller.PrivacyPolicyActivity
import com.alvato.applock.ui.common.controller.UserAgreementActivity
import com.alvato.applock.ui.main.controller.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every pending main-looper task, so posted work such as RecyclerView layout has finished
     * before views are looked up.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The cast fails if the view is not a WebView; the shadow reports the last URL the screen
     * asked it to load.
     */
    private fun loadedUrl(web: View): String = shadowOf(web as WebView).lastLoadedUrl

    @Test
    fun aboutShowsVersionMailsFeedbackAndOpensPrivacyPolicy() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("v1.0", about.findViewById<TextView>(R.id.txvVersion).text.toString())

        about.findViewById<View>(R.id.wdgFeedback).performClick()
        val mail = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail intent uses a bare mailto: URI and puts the recipient in EXTRA_EMAIL, so
        // ACTION_SENDTO is answered only by mail apps.
        assertEquals("mailto:", mail.dataString)
        assertArrayEquals(arrayOf("support@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))

        about.findViewById<View>(R.id.txvPrivacyPolicy).performClick()
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        // The WebView is not a direct child of flWebContainer; it sits inside the container's
        // first child group.
        val frame = privacy.findViewById<FrameLayout>(R.id.flWebContainer).getChildAt(0) as ViewGroup
        assertEquals("https://vendor.example/privacy.html", loadedUrl(frame.getChildAt(0)))
    }

    @Test
    fun chosenLanguageIsSavedAndAppliedToTheAppsResources() {
        // Each call builds a fresh LanguagesActivity. Scrolling and idling first makes the
        // RecyclerView bind the row, because findViewHolderForAdapterPosition returns null for
        // rows that are not laid out. Making a choice restarts into MainActivity.
        fun choose(position: Int) {
            val languages = Robolectric.buildActivity(LanguagesActivity::class.java).setup().get()
            val list = languages.findViewById<RecyclerView>(R.id.rlvLanguageList)
            list.scrollToPosition(position)
            idle()
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(languages).nextStartedActivity.component!!.className)
        }
        fun agreement() = Robolectric.buildActivity(UserAgreementActivity::class.java).setup().get()
        fun loadedPage(agreement: UserAgreementActivity) = loadedUrl(agreement.findViewById<FrameLayout>(R.id.flWebContainer).getChildAt(0))

        // Row 0 is the default; the sorted codes follow, zh-CN being the 11th.
        choose(11)
        // The stored language is the locale's display name written in that locale, not its
        // language tag.
        assertEquals(Locale.SIMPLIFIED_CHINESE.getDisplayName(Locale.SIMPLIFIED_CHINESE), LocaleConfig.getLanguage())
        val chinese = agreement()
        // An activity built after the choice picks up the chosen locale in its resources.
        assertEquals(Locale.SIMPLIFIED_CHINESE, chinese.resources.configuration.locales[0])
        // The simplified Chinese locale selects the _CN variant of the agreement asset.
        assertEquals("file:///android_asset/html/UserAgreement_CN.html", loadedPage(chinese))

        // Row 0 clears the stored choice, and the agreement falls back to the page without a
        // suffix.
        choose(0)
        assertEquals("", LocaleConfig.getLanguage())
        assertEquals("file:///android_asset/html/UserAgreement.html", loadedPage(agreement()))
        // Both asset files must exist and be complete pages, because the WebView checks above only
        // record the URL and never load its content.
        listOf("html/UserAgreement.html", "html/UserAgreement_CN.html").forEach {
            assertTrue(app.assets.open(it).reader().readText().contains("</html>"))
        }
    }
}
