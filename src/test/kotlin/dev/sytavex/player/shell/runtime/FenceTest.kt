/*
 * Walks the holding panel through the Fence states in one activity. The states are missing,
 * installed with another signature, needing consent and starting; the test then clicks the panel's
 * open button. Each step compares the panel's full ordered list of texts through ShellKit.settle,
 * and fence.asked counts the Fence's connection requests.
 */
package dev.sytavex.player.shell.runtime

import android.content.pm.Signature
import android.widget.Button
import dev.sytavex.player.shell.ShellActivity
import dev.sytavex.player.shell.testing.ShellKit
import dev.sytavex.player.shell.testing.ShellKit.texts
import dev.sytavex.player.stubs.fence.FenceRoutes
import dev.sytavex.player.stubs.fence.FenceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FenceRoutes::class])
class FenceTest {
    @Test
    fun fenceStatesReachTheHoldingPanelAndAnUntrustedFenceIsNotBound() {
        ShellKit.signShell()
        // The socket filter is not required here, so the panel reflects only the Fence.
        SocketFilter.mustHave = false
        val act = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        // shows succeeds only when the panel's texts equal the given lines, exactly and in order.
        fun shows(vararg lines: String) = ShellKit.settle { texts(act.window.decorView) == lines.toList() }

        assertTrue(texts(act.window.decorView).toString(), shows("!", "The Fence is missing",
            "SytaVex Fence is not installed. Nothing is shown without it.", "Code F61"))

        val fence = FenceStandIn()
        fence.state = "needs-consent"
        fence.install(Signature("0bad"))
        assertTrue(texts(act.window.decorView).toString(), shows("!", "The Fence cannot be used",
            "The app named SytaVex Fence is not the Player's. Nothing is shown while it is installed.", "Code F62"))
        // A Fence with another signature is not bound, so it is never asked.
        assertEquals(0, fence.asked.get())

        // Reinstalling with ShellKit.SIGNATURE lets the Shell bind it. Since the state is still
        // needs-consent, the panel asks for the OK and shows an open button.
        fence.install(ShellKit.SIGNATURE)
        assertTrue(texts(act.window.decorView).toString(), shows("!", "SytaVex Fence needs your OK",
            "Open SytaVex Fence once on this Screen and accept its connection request.", "Code F63", "Open SytaVex Fence"))
        assertTrue(fence.asked.get() > 0)

        fence.state = "starting"
        assertTrue(texts(act.window.decorView).toString(), shows("…", "Connecting the Fence",
            "SytaVex Fence is bringing its tunnel up. Content follows.", "If this stays, open SytaVex Fence.",
            "Code F64", "Open SytaVex Fence"))
        // describe ends with the Fence's current state.
        assertTrue(Fence.describe().endsWith("starting"))
        // The panel's only button opens the Fence, and the click starts an activity in the Fence's
        // package.
        val open = ShellKit.find<Button>(act.window.decorView)!!
        open.performClick()
        assertEquals(FenceStandIn.PACKAGE, shadowOf(act).nextStartedActivity.`package`)
    }
}
