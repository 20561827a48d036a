/*
 * Tests ShellConfigStore in Robolectric's app files folder. The first test applies a Preset with a
 * valid display profile and an unreadable quota, then checks the per-key reports, the change list,
 * the recreate flag and that a second store reads the profile back from disk. The second test
 * checks that unknown sections throw and that no preset file is written.
 */
package dev.sytavex.player.shell.config

import dev.sytavex.player.shell.display.DisplayProfiles
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShellConfigStoreTest {
    private val dir: File = RuntimeEnvironment.getApplication().filesDir

    private fun preset(text: String) = Json.parseToJsonElement(text) as JsonObject

    @Test
    fun presetIsAppliedStoredAndReadBack() {
        val store = ShellConfigStore(File(dir, "shell-config.json"))
        val outcome = store.applyPreset(preset(
            """{"displayProfile":{"id":"panel-32","physicalWidth":1080,"physicalHeight":1920,
               "viewportWidth":540,"viewportHeight":960,"mechanism":"activity-density"},
               "storage":{"quotaBytes":"lots"}}"""))
        assertEquals(ShellPreset.APPLIED, outcome.reports["displayProfile"]?.status)
        assertEquals(ShellPreset.FAILED, outcome.reports["storage.quotaBytes"]?.status)
        // Only displayProfile counts as changed. The failed quota is reported but left out of
        // changed.
        assertEquals(listOf("displayProfile"), outcome.changed)
        assertTrue(outcome.recreate)
        assertEquals("panel-32", DisplayProfiles.inForce(store.get()).id)

        // A second store on the same file shows that the profile was saved to disk, not only held
        // in memory.
        val again = ShellConfigStore(File(dir, "shell-config.json"))
        assertEquals(540, DisplayProfiles.inForce(again.get()).viewportWidth)
        assertEquals(ShellConfig.MECHANISM_ACTIVITY_DENSITY, again.get().viewportMechanism)
    }

    @Test
    fun unknownSectionRefusesTheWholePreset() {
        val store = ShellConfigStore(File(dir, "shell-config.json"))
        val refused = runCatching { store.applyPreset(preset("""{"capture":{},"audio":{}}""")) }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
        // The refused Preset must leave no file behind.
        assertFalse(File(dir, ShellConfigStore.PRESET_FILE).exists())
    }
}
