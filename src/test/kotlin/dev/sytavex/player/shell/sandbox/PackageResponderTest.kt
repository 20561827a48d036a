/*
 * Exercises PackageResponder, which answers the WebView's resource requests for an installed
 * package. It serves the package's files with type, security-header and range handling, forwards
 * proxy paths upstream, and refuses everything else or leaves it to the WebView. Each test
 * installs a package into a fresh temporary store, sends requests through a minimal
 * WebResourceRequest and reads the responses. The proxy tests also check what the upstream
 * collector received. The last test covers NetworkAddress on its own.
 */
package dev.sytavex.player.shell.sandbox

import android.net.Uri
import android.webkit.WebResourceRequest
import dev.sytavex.player.shell.pkg.Durable
import dev.sytavex.player.shell.pkg.InstalledPackage
import dev.sytavex.player.shell.pkg.PackageStore
import dev.sytavex.player.shell.pkg.TestPackages
import dev.sytavex.player.shell.runtime.PackageResponder
import dev.sytavex.player.stubs.collector.CollectorStandIn
import java.net.InetAddress
import java.net.URL
import java.nio.file.Files
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PackageResponderTest {
    private lateinit var pkg: InstalledPackage

    /**
     * Redirect and gesture flags are fixed false; only URL, method, frame kind and headers vary.
     */
    private fun request(url: String, method: String = "GET", mainFrame: Boolean = false,
                        headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

    private fun install(extra: String = "") {
        Durable.force = false
        val store = PackageStore(Files.createTempDirectory("responder").toFile())
        pkg = TestPackages.install(store, "lobby", extra = extra)
    }

    @Before
    fun setUp() = install()

    @Test
    fun fileIsServedWithTypeSecurityHeadersRangeAndHead() {
        val responder = PackageResponder(pkg, emptySet())
        val whole = responder.respond(request(pkg.entryUrl, mainFrame = true))!!
        assertEquals(200, whole.statusCode)
        assertEquals("text/html", whole.mimeType)
        assertTrue(whole.responseHeaders["Content-Security-Policy"]!!.startsWith("default-src 'self'"))
        assertEquals("nosniff", whole.responseHeaders["X-Content-Type-Options"])
        assertEquals(TestPackages.PAGE["index.html"]!!.decodeToString(), whole.data.readBytes().decodeToString())

        // A request for the origin that is not for the main frame gets a CSP ending in sandbox
        // directives, unlike the main-frame entry page.
        val child = responder.respond(request(pkg.origin + "/"))!!
        assertTrue(child.responseHeaders["Content-Security-Policy"]!!.endsWith("sandbox allow-scripts allow-forms allow-pointer-lock"))

        // The range 9 to 13 is inclusive, so five bytes of the file's 25 come back, with 206 and a
        // Content-Range naming both.
        val part = responder.respond(request(pkg.urlFor("app.js"), headers = mapOf("range" to "bytes=9-13")))!!
        assertEquals(206, part.statusCode)
        assertEquals("text/javascript", part.mimeType)
        assertEquals("bytes 9-13/25", part.responseHeaders["Content-Range"])
        assertEquals("title", part.data.readBytes().decodeToString())

        // HEAD keeps the full Content-Length header but sends an empty body.
        val head = responder.respond(request(pkg.urlFor("app.js"), method = "HEAD"))!!
        assertEquals("25", head.responseHeaders["Content-Length"])
        assertEquals(0, head.data.readBytes().size)
    }

    @Test
    fun unlistedPathIs404AndWrongMethodIs405() {
        val responder = PackageResponder(pkg, emptySet())
        assertEquals(404, responder.respond(request(pkg.urlFor("secret.txt")))!!.statusCode)
        // Encoded dot segments do not reach app.js; the path is answered 404 like any unlisted
        // one.
        assertEquals(404, responder.respond(request(pkg.origin + "/a/%2e%2e/app.js"))!!.statusCode)
        // A broken percent escape is 400, not 404.
        assertEquals(400, responder.respond(request(pkg.origin + "/app%-1.js"))!!.statusCode)
        assertEquals(405, responder.respond(request(pkg.urlFor("app.js"), method = "POST"))!!.statusCode)
    }

    @Test
    fun mainFrameNavigationAwayIsBlocked() {
        install(""""network":{"allow":["https://cdn.example.com"]}""")
        val responder = PackageResponder(pkg, emptySet())
        var refused: String? = null
        responder.onMainFrameRefused = { refused = it }
        // Even an origin the manifest allows is refused as a main-frame target, and
        // onMainFrameRefused gets its URL.
        assertEquals(403, responder.respond(request("https://cdn.example.com/", mainFrame = true))!!.statusCode)
        assertEquals("https://cdn.example.com/", refused)
        // Plain http to the package's own host is refused as well.
        assertEquals(403, responder.respond(request("http://${pkg.host}/index.html"))!!.statusCode)
        // A data URL gets null, which leaves it to the WebView rather than answering it here.
        assertNull(responder.respond(request("data:text/plain,hi")))
        assertEquals(403, responder.respond(request("https://other.example.com/x.js"))!!.statusCode)
    }

    @Test
    fun proxyPathIsForwardedToItsUpstream() {
        CollectorStandIn().use { upstream ->
            install(""""proxies":[{"path":"/api","target":"https://localhost:${upstream.port}/v1","methods":["GET"]}]""")
            upstream.trustInThisJvm()
            // The preset set lists the upstream's host and port, which lets the responder reach it
            // at a local address.
            val responder = PackageResponder(pkg, setOf("localhost:${upstream.port}"))
            val answer = responder.respond(request(pkg.origin + "/api/items?page=2",
                headers = mapOf("Accept" to "application/json", "Cookie" to "a=b")))!!
            assertEquals(200, answer.statusCode)
            assertEquals("""{"status":1,"received":0}""", answer.data.readBytes().decodeToString())
            val got = upstream.next()!!
            assertEquals("/v1/items?page=2", got.path)
            assertEquals("application/json", got.headers["accept"])
            // Accept is passed upstream while Cookie is dropped.
            assertFalse(got.headers.containsKey("cookie"))
            // A conditional request that upstream answers 304 is made again without its validator.
            val tag = (URL("https://localhost:${upstream.port}/v1").openConnection() as HttpsURLConnection).getHeaderField("ETag")
            // The collector also records the direct request made to fetch the tag; this next()
            // discards that record.
            upstream.next()
            assertEquals(200, responder.respond(request(pkg.origin + "/api/items", headers = mapOf("If-None-Match" to tag)))!!.statusCode)
            // The first forwarded request carries the tag and the retry carries none; the retry's
            // 200 is what the page receives.
            assertEquals(tag, upstream.next()!!.headers["if-none-match"])
            assertFalse(upstream.next()!!.headers.containsKey("if-none-match"))
            assertEquals(405, responder.respond(request(pkg.origin + "/api/items", method = "DELETE"))!!.statusCode)
        }
    }

    @Test
    fun upstreamAtAPrivateAddressIsRefusedUnlessThePresetAllowsIt() {
        CollectorStandIn().use { upstream ->
            install(""""proxies":[{"path":"/api","target":"https://localhost:${upstream.port}","methods":["GET"]}]""")
            // The preset names another port, so the upstream's local address is refused with 403
            // and nothing reaches it.
            val responder = PackageResponder(pkg, setOf("localhost:1"))
            assertEquals(403, responder.respond(request(pkg.origin + "/api/x"))!!.statusCode)
            assertNull(upstream.next(1))
        }
    }

    @Test
    fun networkAddressLiteralsAndNames() {
        // literal accepts address literals only: an octet above 255 or a name gives null, while a
        // bracketed IPv6 literal parses.
        assertEquals(InetAddress.getByName("10.0.0.1"), NetworkAddress.literal("10.0.0.1"))
        assertNull(NetworkAddress.literal("10.0.0.256"))
        assertNull(NetworkAddress.literal("example.com"))
        assertNotNull(NetworkAddress.literal("[::1]"))
        // isLocal counts an IPv4-mapped private address and a shared-range address as local, but
        // not a public one.
        assertTrue(NetworkAddress.isLocal(NetworkAddress.literal("::ffff:192.168.1.5")!!))
        assertTrue(NetworkAddress.isLocal(NetworkAddress.literal("100.64.0.1")!!))
        assertFalse(NetworkAddress.isLocal(NetworkAddress.literal("8.8.8.8")!!))
        // isLocalName ignores case and a trailing dot and accepts names under localhost, but not a
        // longer name that only begins with it.
        assertTrue(NetworkAddress.isLocalName("LocalHost."))
        assertTrue(NetworkAddress.isLocalName("a.localhost"))
        assertFalse(NetworkAddress.isLocalName("localhost.example.com"))
    }
}
