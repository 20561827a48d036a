/*
 * Starts ShellActivity under Robolectric and checks which screen it shows in each state, reading
 * the visible texts of its window in order. The cases are the fault screens that block content,
 * the no-content screens, which depend on the agent package and lock task, the pairing code
 * overlay, and the handling of keys and the clipboard. launch clears SocketFilter.mustHave or
 * Fence.mustHave when a test has to get past those requirements.
 */
package dev.sytavex.player.shell.screen

import android.app.admin.DevicePolicyManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import dev.sytavex.player.shell.ShellActivity
import dev.sytavex.player.shell.runtime.Fence
import dev.sytavex.player.shell.runtime.SocketFilter
import dev.sytavex.player.shell.testing.ShellKit
import dev.sytavex.player.shell.testing.ShellKit.app
import dev.sytavex.player.shell.testing.ShellKit.texts
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private fun launch(filter: Boolean = true, fence: Boolean = true): ShellActivity {
        // Clearing mustHave lets the activity go on without that component.
        if (!filter) SocketFilter.mustHave = false
        if (!fence) Fence.mustHave = false
        return Robolectric.buildActivity(ShellActivity::class.java).setup().get()
    }

    private fun screen(act: ShellActivity) = texts(act.window.decorView)

    private fun button(act: ShellActivity): Button? = ShellKit.find<Button>(act.window.decorView)

    @Test
    fun withoutTheSocketFilterNothingLoadsAndF60Shows() {
        val act = launch()
        // With the filter required, it fails at load here; the screen shows only the F60 fault,
        // and the state names that stage.
        assertEquals(listOf("!", "This Screen cannot show content",
            "This Screen could not take datagram and raw sockets away from itself, so it shows nothing.",
            "Code F60"), screen(act))
        assertEquals("failed at load", app.stateJson()["socketFilter"].toString().trim('"'))
    }

    @Test
    fun noContentWithTheAgentInstalledOffersToOpenIt() {
        // The agent package gets a launcher activity, which the screen needs before it offers the
        // button that starts it.
        ShellKit.install("dev.sytavex.player.agent", launcher = true)
        val act = launch(filter = false, fence = false)
        assertEquals(listOf("…", "No content yet", "If SytaVex Agent has not connected this Screen yet, open it.",
            "Once this Screen is connected, its content appears here.", "Open SytaVex Agent"), screen(act))
        button(act)!!.performClick()
        assertEquals("dev.sytavex.player.agent", shadowOf(act).nextStartedActivity.`package`)
    }

    @Test
    fun noContentWithoutTheAgentAsksToInstallIt() {
        val act = launch(filter = false, fence = false)
        // Without the agent package the screen asks for the install and shows no button.
        assertEquals(listOf("…", "No content yet", "Install SytaVex Agent to connect this Screen."), screen(act))
        assertEquals(null, button(act))
    }

    @Test
    fun noContentUnderLockTaskIsManagedAndLockTaskIsEntered() {
        ShellKit.install("dev.sytavex.player.agent", launcher = true)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, "Admin")
        // Making the app device owner and listing its package for lock task lets the activity
        // enter lock task; settle waits until it has.
        shadowOf(dpm).setDeviceOwner(admin)
        dpm.setLockTaskPackages(admin, arrayOf(app.packageName))
        val act = launch(filter = false, fence = false)
        ShellKit.settle { act.inLockTask() }
        assertTrue(act.inLockTask())
        // With lock task in force, the screen shows the managed text in place of the offer to open
        // the agent.
        act.startPresentation(null, "test")
        assertEquals(listOf("…", "No content yet", "This Screen is managed. Its content arrives from its management."), screen(act))
        assertEquals(null, button(act))
    }

    @Test
    fun threeRendererDeathsHoldTheContentWithP70() {
        val act = launch(filter = false, fence = false)
        // Three renderer deaths are enough to stop reloading and hold the content with P70.
        repeat(3) { act.onRendererGone(true) }
        assertEquals(listOf("!", "Content stopped",
            "The content kept crashing. It is shown again when the content changes or a reload is ordered.",
            "Code P70"), screen(act))
    }

    @Test
    fun pairingCodeShowsGroupedAndGoesOnHideAndExpiry() {
        val act = launch()
        val expires = System.currentTimeMillis() + 30_000
        // The code is checked before anything shows; this one is refused for containing 1, 0 and
        // O.
        assertEquals("code is not a Pairing Code (6 to 8 capitals and digits, without 0, O, 1 and I)",
            app.showPairing("""{"code":"ABC10O","expiresAt":$expires}"""))
        // The hyphen is dropped, and the six characters show as two groups of three with the label
        // beside them.
        assertEquals(null, app.showPairing("""{"code":"ABC-DEF","expiresAt":$expires,"label":"Lobby 2"}"""))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen(act).containsAll(listOf("Pairing code", "ABC DEF", "Lobby 2")))
        app.hidePairing()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen(act).contains("ABC DEF"))

        // Seven characters group as four and three; expiresAt is 30 seconds ahead, so 31 seconds
        // of looper time passes it and the code goes.
        app.showPairing("""{"code":"XYZ2345","expiresAt":${System.currentTimeMillis() + 30_000}}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen(act).contains("XYZ2 345"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(screen(act).contains("XYZ2 345"))
        assertEquals("false", app.stateJson()["pairingShowing"].toString())
    }

    @Test
    fun keysAndBackAreSwallowedAsKeyPolicySays() {
        val act = launch()
        // Back, Ctrl shortcuts and Home are consumed, while a plain letter key is passed on.
        assertTrue(act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(act.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON)))
        assertTrue(act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)))
        assertFalse(act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertTrue(act.dispatchKeyShortcutEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C)))
    }

    @Test
    fun clipboardIsClearedWhenSomethingIsPutOnIt() {
        launch()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "secret"))
        // The clip is cleared on the main looper after it changes, so the looper must run before
        // the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(clipboard.hasPrimaryClip())
    }
}
