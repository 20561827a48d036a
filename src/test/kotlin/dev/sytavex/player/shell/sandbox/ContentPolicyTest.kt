/*
 * Checks ContentPolicy.decide, which maps a URL, method and frame kind to a Decision. On the
 * package's own origin it serves files or proxies. Other origins get network access only when the
 * manifest lists them, and private hosts only when the preset set also names them.
 */
package dev.sytavex.player.shell.sandbox

import dev.sytavex.player.shell.pkg.Manifest
import dev.sytavex.player.shell.pkg.PackageOrigin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ContentPolicyTest {
    private val manifest = Manifest("lobby", "1", "Lobby", "^1", "index.html", listOf("bluefin-55-4k"),
        listOf("https://cdn.example.com", "https://10.0.0.7:8443"),
        listOf(Manifest.Proxy("/api/", "https://api.example.com/v2", setOf("GET", "POST"), null)),
        emptyList(), emptyList())
    /**
     * The preset names the manifest's private origin by host and port.
     */
    private val policy = ContentPolicy(manifest, setOf("10.0.0.7:8443"))
    private val own = PackageOrigin.originFor("lobby")

    private fun decide(url: String, method: String = "GET", mainFrame: Boolean = false) = policy.decide(url, method, mainFrame)

    @Test
    fun ownOriginServesFilesAndProxies() {
        assertEquals(Decision.ServeFile("index.html"), decide("$own/"))
        // An explicit default port, a percent escape, a query and a fragment all reduce to the
        // same file path, here the decoded name with a space.
        assertEquals(Decision.ServeFile("img/a b.png"), decide("$own:443/img/a%20b.png?v=2#top"))
        // The matched proxy prefix is swapped for the target, keeping the rest of the path and the
        // query.
        val proxied = decide("$own/api/items?page=2", "POST") as Decision.Proxy
        assertEquals("https://api.example.com/v2/items?page=2", proxied.targetUrl)
        assertEquals(405, (decide("$own/api", "DELETE") as Decision.Block).status)
        assertEquals(405, (decide("$own/index.html", "PUT") as Decision.Block).status)
        assertEquals(400, (decide("$own/%zz") as Decision.Block).status)
    }

    @Test
    fun otherOriginsAreAllowedOnlyAsTheManifestAndPresetSay() {
        // The explicit default port is dropped from the allowed origin and given as a separate
        // field.
        assertEquals(Decision.AllowNetwork("https://cdn.example.com", "cdn.example.com", 443), decide("https://cdn.example.com:443/x.js"))
        assertEquals("navigation-blocked", (decide("https://cdn.example.com/", mainFrame = true) as Decision.Block).code)
        assertEquals("scheme-blocked", (decide("http://cdn.example.com/x.js") as Decision.Block).code)
        assertEquals("userinfo", (decide("https://u@cdn.example.com/x.js") as Decision.Block).reason)
        // A listed host on a port other than its origin's is refused.
        assertEquals(403, (decide("https://cdn.example.com:8443/x.js") as Decision.Block).status)
        assertTrue(decide("https://10.0.0.7:8443/feed") is Decision.AllowNetwork)
        assertEquals(Decision.AllowLocal, decide("blob:$own/1234"))
        // presetAllows takes the host with or without brackets, and the port must match too.
        assertTrue(policy.presetAllows("[10.0.0.7]", 8443) && !policy.presetAllows("10.0.0.7", 443))
    }
}
