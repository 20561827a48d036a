package dev.sytavex.player.shell.runtime

import dev.sytavex.player.shell.testing.Presenting
import dev.sytavex.player.shell.testing.ShellKit
import dev.sytavex.player.shell.testing.ShellKit.app
import dev.sytavex.player.stubs.collector.CollectorStandIn
import dev.sytavex.player.stubs.fence.FenceRoutes
import dev.sytavex.player.stubs.fence.FenceStandIn
import dev.sytavex.player.stubs.webview.RenderingWebView
import dev.sytavex.player.stubs.webview.WebViewStandIn
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Fence up: a class of its own, since the Shell stays bound to the first Fence it sees. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RenderingWebView::class, FenceRoutes::class])
class FenceTunnelTest {
    @Test
    fun withTheFenceUpAPackageShowsAndItsProxiedRequestGoesThroughTheFence() {
        CollectorStandIn().use { upstream ->
            upstream.trustInThisJvm()
            // Allows localhost on the upstream's port as a private host, since the proxy target
            // points there.
            app.applyPreset(Json.parseToJsonElement("""{"network":{"allowPrivateHosts":["localhost:${upstream.port}"]}}""").jsonObject)
            ShellKit.signShell()
            val fence = FenceStandIn().apply { state = "up" }
            fence.install(ShellKit.SIGNATURE)
            // The proxy admits only GET and maps the /api prefix onto the target's /v1 path.
            val shown = Presenting(extra = """"proxies":[{"path":"/api","target":"https://localhost:${upstream.port}/v1","methods":["GET"]}]""")
            // Waits for the first document, the package's entry page.
            assertTrue(ShellKit.settle { WebViewStandIn.latest()?.documents?.size == 1 })
            assertEquals("up", Fence.describe())

            WebViewStandIn.load(shown.page.view, shown.pkg.origin + "/api/items")
            assertTrue(ShellKit.settle { shown.page.documents.size == 2 })
            // The second document is the upstream's answer, returned to the page through the
            // proxy.
            assertEquals("""{"status":1,"received":0}""", shown.page.documents.last().body)
            assertEquals("/v1/items", upstream.next()!!.path)
            // Exactly one connection was opened through the Fence, and it went to the upstream's
            // port.
            assertEquals(upstream.port, (fence.opened.single().remoteAddress as InetSocketAddress).port)
        }
    }
}
