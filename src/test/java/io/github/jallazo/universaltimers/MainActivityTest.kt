/*
 * Robolectric tests that drive MainActivity through its visible texts. They check saved bundles,
 * the "settings" preferences, tones played and the window's keep-screen-on flag. Timer progress is
 * simulated by advancing the main looper's clock. Helpers wait for nodes because data arrives
 * asynchronously, and the database singleton is dropped after each test.
 */
package io.github.jallazo.universaltimers

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import io.github.jallazo.universaltimers.data.AppDatabase
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    // Reads every stored preference, so tests compare the whole map.
    private val settings get() = rule.activity.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).all
    private val keepsScreenOn get() =
        rule.activity.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    private fun advance(seconds: Long) = ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)

    // Waits, as Room delivers from its own thread.
    private fun shown(text: String, index: Int = 0) =
        rule.onAllNodesWithText(text, true).also { rule.waitUntil { it.fetchSemanticsNodes().size > index } }[index]
    private fun click(vararg texts: String) = texts.forEach { shown(it).performScrollTo().performClick(); rule.waitForIdle() }
    private fun type(index: Int, vararg fields: Pair<String, String>) =
        fields.forEach { (field, text) -> shown(field, index).performTextReplacement(text) }

    // Not closed, as its activity may still query it.
    @After fun dropDatabase() { AppDatabase.instance = null }

    @Test fun homeAsksForNotificationsListsDeletesAndKeepsTheTheme() {
        val permission = android.Manifest.permission.POST_NOTIFICATIONS
        assertArrayEquals(arrayOf(permission), Shadows.shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        click("Add", "Add block", "Add step")
        type(0, "Name" to "Legs")
        click("Save", "Dark")
        // Recreating the activity checks that the theme choice and the saved bundle survive.
        rule.activityRule.scenario.recreate()
        click("Light", "Delete")
        rule.waitUntil { rule.onAllNodesWithText("Legs", true).fetchSemanticsNodes().isEmpty() }
        // Toggling Dark then Light leaves dark_mode stored as the string "false".
        assertEquals(mapOf("dark_mode" to "false"), settings)
    }

    // Typed seconds run as such, so were stored as milliseconds.
    @Test fun editedBundleRunsItsRoundsAndBlocksWithPauseAndSwitches() {
        click("Add", "Back", "Add", "Countdown", "Add block", "Add step", "Add block")
        shown("Add step", 1).performScrollTo().performClick()
        shown("Save").assertIsNotEnabled()
        type(0, "Name" to "Core", "rounds" to "2", "Label" to "Plank", "Seconds" to "30", "Change" to "-20", "Minimum" to "15")
        type(1, "Seconds" to "5")
        click("WORK", "Save", "Core")
        val tones = ShadowToneGenerator.getPlayedTones().size
        click("Start")
        shown("Starting in 3")
        // 3 seconds of countdown plus 10 into the 30-second Plank leaves 20.
        advance(13)
        shown("Plank REST 0:20, block 1 of 2, round 1 of 2")
        click("Pause")
        // Paused time is not counted, so Plank still has 20 seconds after this.
        advance(10)
        click("Resume")
        advance(20)
        // Plank's second round runs max(15, 30 - 20) = 15 seconds.
        shown("0:15, block 1 of 2, round 2 of 2")
        advance(15)
        shown("WORK 0:05, block 2 of 2")
        click("Stop", "Sound", "Start", "Keep screen on")
        // Six beeps, one per period start: three countdown seconds, two Plank rounds and the
        // block-two step. The restart after Sound is turned off adds none.
        assertEquals(tones + 6, ShadowToneGenerator.getPlayedTones().size)
        assertEquals(mapOf("sound_enabled" to false, "keep_screen_on" to true), settings)
        assertTrue(keepsScreenOn)
        click("Keep screen on", "Back", "Add")
        assertFalse(keepsScreenOn)
    }
}
