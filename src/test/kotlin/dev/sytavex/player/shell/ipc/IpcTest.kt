/*
 * Drives the Shell's call handler through AgentStandIn, which installs with the Shell's signature
 * and sends numbered calls that carry a JSON body and, optionally, a file. Each test checks a
 * reply's ok flag, error text, JSON or file, and often reads the STATE call again to see the
 * effect. installByCalls walks the full staging order, so other tests can start from an active
 * package. That order is begin with the manifest, send the files the reply lists as needed,
 * commit, then activate. Some tests call app.calls.handle directly to reach refusals below the IPC
 * layer, or advance the main Looper to fire delayed work.
 */
package dev.sytavex.player.shell.ipc

import android.os.Looper
import android.webkit.CookieManager
import dev.sytavex.player.shared.PlayerIpc.AgentToShell
import dev.sytavex.player.shell.ShellActivity
import dev.sytavex.player.shell.SoftRestoreWipe
import dev.sytavex.player.shell.pkg.Durable
import dev.sytavex.player.shell.pkg.TestPackages
import dev.sytavex.player.shell.runtime.Fence
import dev.sytavex.player.shell.runtime.SocketFilter
import dev.sytavex.player.shell.testing.Presenting
import dev.sytavex.player.shell.testing.ShellKit
import dev.sytavex.player.shell.testing.ShellKit.app
import dev.sytavex.player.stubs.agent.AgentStandIn
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class IpcTest {
    private val agent = AgentStandIn()
    private val dir: File = Files.createTempDirectory("agent").toFile()

    @Before
    fun setUp() {
        // Reset before every test so that a value set by another test in the same JVM does not
        // carry over.
        Durable.force = false
        // The tests rely on this install under ShellKit.SIGNATURE for their calls to be answered;
        // the stranger test shows that a call from another sender is refused.
        agent.install(ShellKit.SIGNATURE)
    }

    /**
     * The !! fails the test right here when a reply carries no JSON text.
     */
    private fun json(text: String?): JsonObject = Json.parseToJsonElement(text!!).jsonObject

    /** Installs Package [id] at [version] by the slot calls, as the Agent does; answers its manifest hash. */
    private fun installByCalls(id: String, version: String, files: Map<String, ByteArray> = TestPackages.PAGE): String {
        // The manifest goes into a file because STAGE_BEGIN takes it as the call's file payload,
        // not in the JSON body.
        val manifest = File(dir, "usher-$version.json").apply { writeBytes(TestPackages.manifest(id, version, files)) }
        val begun = agent.call(AgentToShell.STAGE_BEGIN, """{"stageId":"s-$version"}""", manifest)!!
        assertTrue(begun.error, begun.ok)
        // needed holds the reply's "needed" element as raw JSON text, and each file's hash is
        // looked for in it as a substring. A file whose hash does not appear there is never sent.
        val needed = json(begun.json)["needed"].toString()
        for ((path, bytes) in files) {
            val sha = Durable.sha256(bytes)
            if (sha !in needed) continue
            val file = File(dir, path).apply { writeBytes(bytes) }
            assertTrue(agent.call(AgentToShell.STAGE_FILE, """{"stageId":"s-$version","sha256":"$sha"}""", file)!!.ok)
        }
        // Commit follows only after every needed file, and activation only after commit, using the
        // hash from the STAGE_BEGIN reply.
        assertTrue(agent.call(AgentToShell.STAGE_COMMIT, """{"stageId":"s-$version"}""")!!.ok)
        val sha = json(begun.json)["manifestSha256"]!!.jsonPrimitive.content
        assertTrue(agent.call(AgentToShell.ACTIVATE, """{"manifestSha256":"$sha"}""")!!.ok)
        // Returns the hash so that a later ACTIVATE can select this version again, as the rollback
        // test does.
        return sha
    }

    private fun state() = json(agent.call(AgentToShell.STATE)!!.json)

    @Test
    fun packageInstalledBySlotCallsIsActivatedReportedAndPresented() {
        installByCalls("lobby", "1.0.0")
        assertEquals("lobby", state()["package"]!!.jsonPrimitive.content)
        // Activation starts ShellActivity, and Robolectric records that start so
        // nextStartedActivity can read it.
        assertEquals(ShellActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("\"1.0.0\"", state()["slots"]!!.jsonObject["active"]!!.jsonObject["version"].toString())
    }

    @Test
    fun rollbackActivatesThePreviousSlot() {
        val first = installByCalls("lobby", "1.0.0")
        installByCalls("lobby", "2.0.0", mapOf("index.html" to "<p>two</p>".toByteArray()))
        assertEquals("2.0.0", state()["packageVersion"]!!.jsonPrimitive.content)
        // Activating the first version's hash swaps the slots: 1.0.0 becomes active and 2.0.0
        // becomes previous, as the asserts below check.
        assertTrue(agent.call(AgentToShell.ACTIVATE, """{"manifestSha256":"$first"}""")!!.ok)
        val slots = state()["slots"]!!.jsonObject
        assertEquals("1.0.0", slots["active"]!!.jsonObject["version"]!!.jsonPrimitive.content)
        assertEquals("2.0.0", slots["previous"]!!.jsonObject["version"]!!.jsonPrimitive.content)
        val unknown = agent.call(AgentToShell.ACTIVATE, """{"manifestSha256":"${"0".repeat(64)}"}""")!!
        assertFalse(unknown.ok)
    }

    @Test
    fun removingTheActivePackageShowsNoContentAndTakesItsStorageAndContentState() {
        // The test uses Presenting's pkg and activity: the package on screen and the activity
        // showing it.
        val shown = Presenting()
        val sha = shown.pkg.manifestSha256
        // A null answer from setContentState means the state was accepted, and the test checks
        // below that REMOVE drops it.
        assertEquals(null, app.setContentState("""{"manifestSha256":"$sha","desiredVersion":1}"""))
        // Sets a cookie on the package origin so the assert after REMOVE can show that removal
        // clears it.
        CookieManager.getInstance().setCookie(shown.pkg.origin, "seen=1")
        assertEquals("presentation", state()["showing"]!!.jsonPrimitive.content)
        assertEquals("""{"removed":true}""", agent.call(AgentToShell.REMOVE, """{"id":"lobby"}""")!!.json)
        // The panel text is awaited through ShellKit.settle instead of being read once, straight
        // after the reply.
        assertTrue(ShellKit.settle { "No content yet" in ShellKit.texts(shown.activity.window.decorView) })
        assertFalse(CookieManager.getInstance().getCookie(shown.pkg.origin).orEmpty().contains("seen=1"))
        assertNull(app.contentStates[sha])
        // After the removal, a call with a differently cased id answers removed false;
        // PackageStoreTest shows separately that ids match by case.
        assertEquals("""{"removed":false}""", agent.call(AgentToShell.REMOVE, """{"id":"Lobby"}""")!!.json)
    }

    @Test
    fun strangersAndCodesOffTheAllowlistAreRefused() {
        // from sends the call as a different sender than the installed agent; what -1 marks a
        // refusal, and the error names the reason.
        val stranger = agent.call(AgentToShell.STATE, from = 10_999)!!
        assertEquals(-1, stranger.what)
        assertEquals("caller-not-trusted", stranger.error)
        // Code 99 is refused before any handler runs, with its own error text.
        val offList = agent.call(99)!!
        assertEquals(-1, offList.what)
        assertEquals("not-on-allowlist", offList.error)
    }

    @Test
    fun presetIsAppliedAndAnUnknownSectionRefused() {
        val applied = agent.call(AgentToShell.APPLY_PRESET, """{"storage":{"quotaBytes":104857600}}""")!!
        assertTrue(applied.ok)
        // The reply lists each setting by its dotted path with a status, and names it under
        // changed.
        assertEquals("""{"settings":{"storage.quotaBytes":{"status":"applied"}},"changed":["storage.quotaBytes"]}""", applied.json)
        // A section the Shell does not know refuses the whole call, and the error names that
        // section.
        val refused = agent.call(AgentToShell.APPLY_PRESET, """{"sound":{}}""")!!
        assertFalse(refused.ok)
        assertEquals("unknown Preset sections: sound", refused.error)
    }

    @Test
    fun logsComeBackAsAFile() {
        installByCalls("lobby", "1.0.0")
        val reply = agent.call(AgentToShell.COLLECT_LOGS, "{}")!!
        assertTrue(reply.ok && reply.hasFile)
        val file = app.calls.handle(AgentToShell.COLLECT_LOGS, "{}", null).file!!
        // The install above leaves an entry with code "slots" in the collected log.
        assertTrue(file.readText().contains("\"code\":\"slots\""))
    }

    @Test
    fun softRestoreAnswersPendingAndTheNextStartWipes() {
        installByCalls("lobby", "1.0.0")
        val reply = agent.call(AgentToShell.SOFT_RESTORE)!!
        // SOFT_RESTORE answers pending at once; the kill and the wipe come later.
        assertEquals("""{"pending":true}""", reply.json)
        // Advancing the main Looper by 500 ms runs the delayed work, which kills the process;
        // ShadowProcess records the kill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        // The wipe runs on the next start through runIfPending: it removes the packages folder and
        // keeps the logs.
        assertNotNull(SoftRestoreWipe.runIfPending(app))
        assertFalse(File(app.filesDir, "packages").exists())
        assertTrue(File(app.filesDir, "logs").exists())
    }

    @Test
    fun pairingCodeIsShownAndExpiresAndABadOneIsRefused() {
        // Unlike the accepted call below, the code here has two characters and expiresAt is a
        // string rather than epoch milliseconds.
        val bad = agent.call(AgentToShell.SHOW_PAIRING, """{"code":"AB","expiresAt":"2030-01-01T00:00:00Z"}""")!!
        assertFalse(bad.ok)
        // The expiry is 10 s ahead, so idling the main Looper for 11 s passes it and
        // pairingShowing turns false.
        val at = System.currentTimeMillis() + 10_000
        assertTrue(agent.call(AgentToShell.SHOW_PAIRING, """{"code":"QRS789","expiresAt":$at}""")!!.ok)
        assertEquals("true", state()["pairingShowing"].toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals("false", state()["pairingShowing"].toString())
    }

    @Test
    fun analyticsSettingsAreSetAndRefused() {
        val settings = """{"desiredVersion":1,"screenId":"scr_01HZY8K3M5N7P9Q2R4S6T8V0WX","analytics":{"posthog":{"host":"https://collector.example.com",
            "projectKey":"phc_test","autocapture":true,"replay":false},"organizationId":"org_01HZY8K3M5N7P9Q2R4S6T8V0WX","siteId":"site_01HZY8K3M5N7P9Q2R4S6T8V0WX"}}"""
        val set = agent.call(AgentToShell.ANALYTICS, settings)!!
        assertTrue(set.error, set.ok)
        assertEquals("true", state()["analytics"]!!.jsonObject["configured"].toString())
        // The same settings with an http host instead of https are refused.
        val refused = agent.call(AgentToShell.ANALYTICS, settings.replace("https://collector", "http://collector"))!!
        assertFalse(refused.ok)
    }

    @Test
    fun screenshotAndLiveFrameComeBack() {
        // Neither check is required, so ShellActivity comes up here without the socket filter or
        // the Fence present.
        SocketFilter.mustHave = false
        Fence.mustHave = false
        Robolectric.buildActivity(ShellActivity::class.java).setup()
        val shot = agent.call(AgentToShell.SCREENSHOT)!!
        assertTrue(shot.error, shot.ok && shot.hasFile)
        assertEquals("\"image/jpeg\"", json(shot.json)["contentType"].toString())
        // The frame comes back inline as bytes rather than as a file, bounded by its size, quality
        // and byte limits.
        val frame = agent.call(AgentToShell.LIVE_FRAME, """{"maxSide":320,"quality":50,"maxBytes":65536}""")!!
        assertTrue(frame.error, frame.ok)
        assertTrue(frame.bytes!!.isNotEmpty())
    }

    @Test
    fun malformedCallsAreRefusedWithoutThrowing() {
        // Each malformed call returns a reply with an error instead of throwing. The cases are
        // unparsable JSON, a missing stageId, a missing file, an unknown stage, a manifest that
        // fails validation, and RELOAD with no body.
        assertTrue(app.calls.handle(AgentToShell.STAGE_COMMIT, "{not json", null).error!!.startsWith("not valid JSON"))
        assertEquals("stageId is required", app.calls.handle(AgentToShell.STAGE_COMMIT, "{}", null).error)
        assertEquals("a file descriptor is required",
            app.calls.handle(AgentToShell.STAGE_BEGIN, """{"stageId":"s"}""", null).error)
        assertEquals("no stage nowhere", app.calls.handle(AgentToShell.STAGE_COMMIT, """{"stageId":"nowhere"}""", null).error)
        // The file supplier yields "{}" as the manifest, so validation reports the missing id at
        // $.id.
        val bad = app.calls.handle(AgentToShell.STAGE_BEGIN, """{"stageId":"s"}""") { "{}".byteInputStream() }
        assertTrue(bad.error, bad.error!!.contains("$.id: is required"))
        assertFalse(app.calls.handle(AgentToShell.RELOAD, null, null).ok)
    }
}
