package dev.sytavex.player.shell.runtime

import dev.sytavex.player.shell.testing.Presenting
import dev.sytavex.player.shell.testing.ShellKit.app
import dev.sytavex.player.stubs.webview.RenderingWebView
import dev.sytavex.player.stubs.webview.WebViewStandIn
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RenderingWebView::class])
class WebRuntimeTest {
    @Test
    fun installedPackageLoadsThroughTheResponderAfterASafeAudit() {
        val shown = Presenting()
        val document = shown.page.documents.single()
        assertEquals(shown.pkg.entryUrl, document.url)
        assertEquals(200, document.status)
        assertEquals("text/html", document.mimeType)
        assertTrue(document.body!!.contains("<script src=\"app.js\">"))
        assertEquals(1, shown.logged("web-runtime-settings-ok").size)
        assertTrue(shown.page.listeners.keys.containsAll(listOf("__usherBridge", "__usherAnalytics")))
        assertTrue(shown.page.scripts.any { it.first.contains("window.__usherAnalytics") })
        assertEquals("android-system-webview ${WebViewStandIn.VERSION}", app.stateJson()["engine"]!!.jsonPrimitive.content)
    }

    @Test
    fun playerApiCallFromThePageIsAnsweredThroughTheBridge() {
        val shown = Presenting()
        val answer = shown.call("""{"v":1,"id":7,"method":"device.info","params":{}}""")!!
        assertTrue(answer, answer.startsWith("""{"id":7,"result":{"platform":"android""""))
        assertTrue(answer.contains(""""playerApi":"0.1.0""""))
    }

    @Test
    fun rendererDeathIsReportedAndThePackageReloaded() {
        val shown = Presenting()
        assertTrue(WebViewStandIn.rendererGone(shown.page.view, crashed = true))
        shown.idle(0)
        assertEquals(1, shown.logged("renderer-crash").size)
        shown.idle(5)
        assertEquals(shown.pkg.entryUrl, WebViewStandIn.latest()!!.documents.single().url)
    }
}
