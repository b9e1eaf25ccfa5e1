/*
 * Checks that the scene menu item on MainActivity starts SceneListActivity, and that the scene
 * list's toolbar navigation button finishes it.
 */
package com.alvato.applock.ui.scene.controller

import android.os.Looper
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.alvato.applock.R
import com.alvato.applock.ui.main.controller.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SceneListActivityTest {

    @Test
    fun appsTabMenuOpensTheSceneList() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every intent MainActivity started while it was set up, so the next read is the
        // one the menu click causes.
        while (shadowOf(main).nextStartedActivity != null) Unit
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_scene))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SceneListActivity::class.java.name, intent.component!!.className)

        val scenes = Robolectric.buildActivity(SceneListActivity::class.java, intent).setup().get()
        val toolbar = scenes.findViewById<Toolbar>(R.id.toolbar)
        // The action bar is set, so the toolbar's first ImageButton child, the navigation button,
        // finishes the screen when clicked.
        assertNotNull(scenes.supportActionBar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(scenes.isFinishing)
    }
}
