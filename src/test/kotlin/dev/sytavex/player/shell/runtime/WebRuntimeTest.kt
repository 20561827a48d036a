/*
 * Runs ShellActivity with RenderingWebView as the WebView shadow and checks the content runtime
 * end to end. It covers the entry page served through the responder, bridge calls answered,
 * renderer crashes recovered, and outgoing traffic forced through EgressGate. Each test builds a
 * Presenting, which installs the package and starts the activity, then inspects WebViewStandIn
 * pages, ShellLog entries and the app's state JSON.
 */
package dev.sytavex.player.shell.runtime

import dev.sytavex.player.shell.testing.Presenting
import dev.sytavex.player.shell.testing.ShellKit.app
import dev.sytavex.player.stubs.collector.CollectorStandIn
import dev.sytavex.player.stubs.webview.RenderingWebView
import dev.sytavex.player.stubs.webview.WebViewStandIn
import java.net.Socket
import javax.net.ssl.SSLSocket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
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
        // The bridge and analytics names must both be registered as listeners, and a script
        // defining the analytics object must be injected into the page.
        assertTrue(shown.page.listeners.keys.containsAll(listOf("__usherBridge", "__usherAnalytics")))
        assertTrue(shown.page.scripts.any { it.first.contains("window.__usherAnalytics") })
        assertEquals("android-system-webview ${WebViewStandIn.VERSION}", app.stateJson()["engine"]!!.jsonPrimitive.content)
    }

    @Test
    fun playerApiCallFromThePageIsAnsweredThroughTheBridge() {
        val shown = Presenting()
        // A call carries version, id, method and params; the answer echoes the id ahead of the
        // result, so the prefix check also pins that key order.
        val answer = shown.call("""{"v":1,"id":7,"method":"device.info","params":{}}""")!!
        assertTrue(answer, answer.startsWith("""{"id":7,"result":{"platform":"android""""))
        assertTrue(answer.contains(""""playerApi":"0.1.0""""))
    }

    @Test
    fun rendererDeathIsReportedAndThePackageReloaded() {
        val shown = Presenting()
        // A true return means the crash was handled. idle(0) runs only work already due, which is
        // enough for the log entry; the reload needs five more seconds and shows up as a new
        // latest page.
        assertTrue(WebViewStandIn.rendererGone(shown.page.view, crashed = true))
        shown.idle(0)
        assertEquals(1, shown.logged("renderer-crash").size)
        shown.idle(5)
        assertEquals(shown.pkg.entryUrl, WebViewStandIn.latest()!!.documents.single().url)
    }

    @Test
    fun egressGateTunnelsAnAllowedOriginAndRefusesTheRest() {
        CollectorStandIn(listOf("collector.test")).use { host ->
            app.applyPreset(Json.parseToJsonElement("""{"network":{"allowPrivateHosts":["collector.test"]}}""").jsonObject)
            Presenting(extra = """"network":{"allow":["https://collector.test:${host.port}"]}""")
            assertTrue(EgressGate.inForce)
            // The WebView's proxy override sends every host to the gate on loopback at its port.
            assertEquals(listOf(listOf("*", "127.0.0.1:${EgressGate.port}")), WebViewStandIn.proxyOverride!!.first)
            // Writes a request head closed by its blank line and leaves the socket open for
            // reading; the ten-second timeout keeps a silent gate from hanging the test.
            fun ask(head: String) = Socket("127.0.0.1", EgressGate.port).also {
                it.soTimeout = 10_000
                it.getOutputStream().write("$head\r\n\r\n".toByteArray())
            }
            fun status(socket: Socket) = EgressGate.readHead(socket.getInputStream())!!.lineSequence().first()

            val tunnel = ask("CONNECT collector.test:${host.port} HTTP/1.1")
            assertEquals("HTTP/1.1 200 Connection Established", status(tunnel))
            // After the 200 the socket is a raw tunnel, so TLS is layered over it with the
            // collector's own context; the final true closes the tunnel with the TLS socket.
            val tls = host.sslContext.socketFactory.createSocket(tunnel, "collector.test", host.port, true) as SSLSocket
            tls.outputStream.write("GET /through HTTP/1.1\r\nHost: collector.test\r\nConnection: close\r\n\r\n".toByteArray())
            assertTrue(tls.inputStream.readBytes().decodeToString().endsWith("""{"status":1,"received":0}"""))
            assertEquals("/through", host.next()!!.path)

            // A CONNECT to an unlisted origin and a plain proxied GET both get 403, the GET even
            // when it targets the allowed origin.
            assertEquals("HTTP/1.1 403 Forbidden", status(ask("CONNECT other.test:443 HTTP/1.1")))
            assertEquals("HTTP/1.1 403 Forbidden", status(ask("GET http://collector.test:${host.port}/ HTTP/1.1")))
        }
    }
}
