package dev.sytavex.player.shell.page

import dev.sytavex.player.shared.PlayerIpc.AgentToShell
import dev.sytavex.player.shared.PlayerIpc.ShellToAgent
import dev.sytavex.player.shell.testing.Presenting
import dev.sytavex.player.shell.testing.ShellKit
import dev.sytavex.player.shell.testing.ShellKit.app
import dev.sytavex.player.stubs.agent.AgentStandIn
import dev.sytavex.player.stubs.collector.CollectorStandIn
import dev.sytavex.player.stubs.webview.RenderingWebView
import dev.sytavex.player.stubs.webview.WebViewStandIn
import java.util.zip.GZIPInputStream
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RenderingWebView::class])
class PageTest {
    /**
     * The id is echoed in the answer; the !! fails the test when the page gets no answer at all.
     */
    private fun call(shown: Presenting, id: Int, method: String, params: String = "{}") =
        shown.call("""{"v":1,"id":$id,"method":"$method","params":$params}""")!!

    /** The collector stand-in at https://collector.test, allowed by the Preset, and the analytics settings pointing at it. */
    private fun analyticsOn(): CollectorStandIn {
        // The collector is created lazily, once for the class.
        val server = collector
        app.applyPreset(Json.parseToJsonElement("""{"network":{"allowPrivateHosts":["collector.test"]}}""").jsonObject)
        // The same id is reused with different prefixes for the screen, organization and site ids.
        val id = "01HZY8K3M5N7P9Q2R4S6T8V0WX"
        assertEquals(null, app.setAnalytics("""{"desiredVersion":1,"screenId":"scr_$id","analytics":{"posthog":
            {"host":"https://collector.test","projectKey":"phc_testkey","autocapture":true,"replay":false},
            "organizationId":"org_$id","siteId":"site_$id"}}"""))
        return server
    }

    private fun batch(server: CollectorStandIn, containing: String): String {
        while (true) {
            // The loop fails with the text it sought when next gives null. It skips other paths
            // and batches that lack the text, so the order of events across batches does not
            // matter.
            val got = server.next(15) ?: throw AssertionError("no /batch/ with $containing")
            if (!got.path.startsWith("/batch/")) continue
            // Every batch read must be gzip-encoded; the body is unzipped before the search.
            assertEquals("gzip", got.headers["content-encoding"])
            val body = GZIPInputStream(got.body.inputStream()).readBytes().decodeToString()
            if (body.contains(containing)) return body
        }
    }

    @Test
    fun everyPlayerApiMethodIsAnswered() {
        val shown = Presenting()
        val calls = listOf(
            "context.get" to "{}", "device.info" to "{}", "lifecycle.ready" to "{}", "lifecycle.alive" to "{}",
            "lifecycle.visitorSession.begin" to "{}", "lifecycle.visitorSession.end" to "{}",
            "faults.report" to """{"message":"boom"}""", "privacy.mask" to """{"selector":".card"}""",
            "privacy.pauseCapture" to """{"reason":"pin entry"}""", "privacy.resumeCapture" to "{}",
            "network.status" to "{}",
        )
        // Ids count from 1 by position, and every answer must begin with its own id followed by a
        // result.
        for ((i, pair) in calls.withIndex()) {
            val answer = call(shown, i + 1, pair.first, pair.second)
            assertTrue("${pair.first}: $answer", answer.startsWith("""{"id":${i + 1},"result":"""))
        }
        // This test sets no analytics settings, so analytics.capture answers unavailable.
        assertTrue(call(shown, 20, "analytics.capture", """{"event":"tap"}""").contains(""""code":"unavailable""""))
        // lifecycle.ready above made app.ready() true, and the visitor-session begin and end calls
        // logged two entries.
        assertTrue(app.ready())
        assertTrue(shown.logged("visitor-session").size == 2)
    }

    @Test
    fun badCallsAreRefusedWithTheirError() {
        val shown = Presenting()
        // An unknown property, colour, is refused as invalid params; so is a capture property
        // named $set, and screen.off is not supported.
        assertTrue(call(shown, 1, "analytics.screen", """{"name":"home","colour":"red"}""").contains(""""code":"invalid-params""""))
        assertTrue(call(shown, 2, "analytics.capture", """{"event":"tap","properties":{"${'$'}set":1}}""").contains(""""code":"invalid-params""""))
        assertTrue(call(shown, 3, "screen.off").contains(""""code":"not-supported""""))
        // A call from another origin gets no answer at all.
        assertEquals(null, shown.call("""{"v":1,"id":4,"method":"context.get","params":{}}""", origin = "https://evil.example.com"))
        // A call from a subframe may get an error or nothing, but never a result.
        assertEquals(null, shown.call("""{"v":1,"id":5,"method":"context.get","params":{}}""", mainFrame = false)
            ?.takeIf { it.contains(""""result"""") })
        // Sends 55 lifecycle.alive calls (ids 6 to 60) in a row; by the last one, the page is
        // rate-limited.
        val answers = (6..60).map { call(shown, it, "lifecycle.alive") }
        assertTrue(answers.last().contains(""""code":"rate-limited""""))
    }

    @Test
    fun analyticsEventsReachTheCollectorInAGzippedBatch() {
        val server = analyticsOn()
        val shown = Presenting()
        assertTrue(call(shown, 1, "analytics.capture", """{"event":"offer_viewed","properties":{"offer":"spring"}}""").contains("\"result\""))
        assertTrue(call(shown, 2, "analytics.screen", """{"name":"menu"}""").contains("\"result\""))
        val body = batch(server, "offer_viewed")
        assertTrue(body.contains("\"api_key\":\"phc_testkey\""))
        assertTrue(body.contains("\"spring\""))
        // The screen event may arrive in the same batch or in a later one.
        assertTrue(body.contains("menu") || batch(server, "menu").isNotEmpty())

        // The collector script's hello is answered with its config, and its page view goes out.
        WebViewStandIn.deliver(shown.page.view, "__usherAnalytics", """{"v":1,"t":"hello"}""", shown.pkg.origin)
        // The config posted back to the page carries autocapture true, matching the settings.
        assertTrue(ShellKit.settle { shown.page.posted.any { it.contains(""""t":"config","autocapture":true""") } })
        WebViewStandIn.deliver(shown.page.view, "__usherAnalytics",
            """{"v":1,"t":"event","event":"${'$'}pageview","properties":{"${'$'}pathname":"/index.html","secret":"x"}}""", shown.pkg.origin)
        val pageview = batch(server, "${'$'}pageview")
        // The pageview keeps its pathname but loses the secret property.
        assertTrue(pageview.contains("/index.html") && !pageview.contains("secret"))
    }

    @Test
    fun reportedFaultIsLoggedFreezesTheRingAndItsExceptionGoesOutWhenRaised() {
        val agent = AgentStandIn().apply { install(ShellKit.SIGNATURE) }
        val server = analyticsOn()
        val shown = Presenting()
        // Idles the page so the capture ring holds at least one frame before the fault; the settle
        // then confirms it.
        shown.idle(12)
        assertTrue(ShellKit.settle { app.capture.statsJson()["ring"]!!.jsonObject["frames"]!!.jsonPrimitive.content.toInt() >= 1 })
        assertTrue(call(shown, 1, "faults.report", """{"message":"menu failed","name":"TypeError","stack":"at menu.js:3"}""")
            .contains("\"result\""))
        assertEquals(1, shown.logged("presentation-fault").size)
        // The fault freezes the capture, and the freeze log entry names presentation-fault as its
        // cause.
        assertTrue(ShellKit.settle { shown.logged("capture-frozen").any { it.data.toString().contains("presentation-fault") } })
        // The agent gets a FAULT report. Its ref, sent back with FAULT_RAISED, makes the Shell
        // send the exception event to the collector.
        val report = agent.report(ShellToAgent.FAULT) { it.contains("presentation-fault") }!!
        val ref = Json.parseToJsonElement(report.json!!).jsonObject["ref"]!!.jsonPrimitive.content
        val raised = agent.call(AgentToShell.FAULT_RAISED,
            """{"id":"flt_01HZY8K3M5N7P9Q2R4S6T8V0WX","kind":"presentation-fault","ref":"$ref"}""")!!
        assertEquals("""{"sent":true}""", raised.json)
        val body = batch(server, "\$exception")
        assertTrue(body.contains("TypeError") && body.contains("menu failed"))

        // Exporting the frozen capture over the whole time range gives a zip holding index.json
        // and JPEG frames.
        val export = app.exportCapture(0, Long.MAX_VALUE, frozen = true, includeLogs = false)
        ZipFile(export.first).use { zip ->
            val names = zip.entries().toList().map { it.name }
            assertTrue(names.toString(), "index.json" in names)
            assertTrue(names.toString(), names.any { it.endsWith(".jpg") })
        }
    }

    @Test
    fun contentStateIsSetAStaleVersionRefusedAndTheContextChangeSent() {
        val shown = Presenting()
        val sha = shown.pkg.manifestSha256
        // Version 2 is accepted, and the idle lets its context reach the page.
        assertEquals(null, app.setContentState("""{"manifestSha256":"$sha","desiredVersion":2,"context":{"room":"A"}}"""))
        shown.idle(0)
        assertTrue(call(shown, 1, "context.get").contains(""""result":{"room":"A"}"""))
        // The lower version 1 still returns null, yet the stored context stays A, so a stale
        // version is dropped without an error.
        assertEquals(null, app.setContentState("""{"manifestSha256":"$sha","desiredVersion":1,"context":{"room":"B"}}"""))
        assertEquals("A", app.contentStates[sha]!!.context["room"]!!.jsonPrimitive.content)
        // A desiredVersion given as a string returns an error.
        assertNotNull(app.setContentState("""{"manifestSha256":"$sha","desiredVersion":"3"}"""))
        assertEquals(null, app.setContentState("""{"manifestSha256":"$sha","desiredVersion":3,"context":{"room":"C"}}"""))
        shown.idle(0)
        // Accepting version 3 posts a context.change event to the page.
        assertTrue(shown.page.posted.last(), shown.page.posted.last().contains(""""event":"context.change""""))
        assertTrue(call(shown, 2, "context.get").contains(""""room":"C""""))
    }

    companion object {
        /** One collector for the class: the Shell's connections to it outlive a test. */
        val collector by lazy { CollectorStandIn(listOf("collector.test"), 443).also { it.trustInThisJvm() } }
    }
}
