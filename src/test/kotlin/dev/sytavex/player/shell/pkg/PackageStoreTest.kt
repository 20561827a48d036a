/*
 * Tests PackageStore on a fresh temp folder per test: staging, commit with validation, active and
 * previous slots, removal, and reloading slots from disk. The problems helper writes a manifest
 * listing one set of files and the raw bytes of another. It then commits with activation and
 * expects Invalid. The other tests install valid packages through TestPackages.
 */
package dev.sytavex.player.shell.pkg

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PackageStoreTest {
    private lateinit var root: File
    private lateinit var store: PackageStore

    @Before
    fun setUp() {
        // Reset before every test, as in IpcTest.
        Durable.force = false
        root = Files.createTempDirectory("store").toFile()
        store = PackageStore(root)
    }

    private fun problems(files: Map<String, ByteArray>, listed: Map<String, ByteArray> = files): List<PackageProblem> {
        val dir = store.stagingDir("bad").also { it.mkdirs() }
        File(dir, PackageStore.MANIFEST_NAME).writeBytes(TestPackages.manifest("bad", "1", listed))
        // The files are written straight into the staging folder rather than through stageFile, so
        // only the commit's checks against the manifest refuse them.
        for ((path, bytes) in files) File(dir, path).writeBytes(bytes)
        return (store.commit("bad", activate = true) as CommitResult.Invalid).problems
    }

    @Test
    fun committedPackageIsActiveAndServesItsFiles() {
        val pkg = TestPackages.install(store, "lobby")
        assertEquals(pkg.manifestSha256, store.active()?.manifestSha256)
        assertEquals("index.html", pkg.manifest.entry)
        assertEquals("document.title = 'ready';", pkg.fileFor("app.js")?.readText())
        assertNull(pkg.fileFor("missing.js"))
        // The entry URL is the package origin, a slash and the manifest's entry.
        assertEquals(PackageOrigin.originFor("lobby") + "/index.html", pkg.entryUrl)
        assertEquals(listOf("lobby"), store.installedIds())
    }

    @Test
    fun secondVersionBecomesActiveAndRollbackRestoresTheFirst() {
        val first = TestPackages.install(store, "lobby", "1.0.0")
        val second = TestPackages.install(store, "lobby", "2.0.0", mapOf(
            "index.html" to "<p>two</p>".toByteArray()))
        assertEquals(second.manifestSha256, store.slots.slots().active?.manifestSha256)
        // After the second install, the first one moves to the previous slot.
        assertEquals(first.manifestSha256, store.slots.slots().previous?.manifestSha256)

        store.slots.activate(first.manifestSha256)
        assertEquals("1.0.0", store.active()?.version)
        assertEquals("2.0.0", store.slots.slots().previous?.version)
        // app.js is unchanged in version 2, and the restored first version still serves it.
        assertEquals("document.title = 'ready';", store.active()?.fileFor("app.js")?.readText())
    }

    @Test
    fun refusalsNameTheirProblem() {
        val dir = store.stagingDir("broken").also { it.mkdirs() }
        File(dir, PackageStore.MANIFEST_NAME).writeText("""{"manifestVersion":2}""")
        val bad = (store.commit("broken", activate = true) as CommitResult.Invalid).problems
        // Manifest problems are all reported at the manifest's file name, and the JSON path goes
        // into the message.
        assertTrue(bad.all { it.path == PackageStore.MANIFEST_NAME })
        assertTrue(bad.any { it.message == "$.manifestVersion: must be 1" })

        val page = TestPackages.PAGE
        assertEquals(listOf(PackageProblem("app.js", "is listed but not present")),
            problems(page - "app.js", page))
        assertEquals(listOf(PackageProblem("extra.css", "is present but not listed in the manifest")),
            problems(page + ("extra.css" to "p{}".toByteArray()), page))
        // The listed app.js has 25 bytes ("document.title = 'ready';"), and the staged one has 3.
        assertEquals("size is 3, manifest says 25",
            problems(page + ("app.js" to "abc".toByteArray()), page).single().message)
        // The same 25 bytes with different content, so only the hash check fails.
        val sameSize = "document.title = 'READY';".toByteArray()
        assertEquals(listOf(PackageProblem("app.js", "hash does not match the manifest")),
            problems(page + ("app.js" to sameSize), page))
        // None of the refused commits activated anything.
        assertNull(store.active())
    }

    @Test
    fun removeClearsEverySlotOfThePackage() {
        TestPackages.install(store, "lobby")
        // Removal matches the id by case: "Lobby" removes nothing and gives null, while "lobby"
        // returns the package's origin.
        assertNull(store.remove("Lobby"))
        assertEquals(PackageOrigin.originFor("lobby"), store.remove("lobby"))
        assertNull(store.active())
        // Removal also empties the objects folder.
        assertEquals(emptyList<String>(), File(root, "packages/objects").list()!!.toList())
    }

    @Test
    fun slotsSurviveANewStoreOnTheSameFolder() {
        val first = TestPackages.install(store, "lobby", "1.0.0")
        TestPackages.install(store, "lobby", "2.0.0", mapOf("index.html" to "<p>two</p>".toByteArray()))
        // A new SlotStore over the same packages folder reads the slots back from disk; its
        // callback ignores both arguments.
        val again = SlotStore(File(root, "packages")) { _, _ -> }.slots()
        assertEquals("2.0.0", again.active?.version)
        assertEquals(first.manifestSha256, again.previous?.manifestSha256)
        assertEquals("<p>two</p>", again.active?.fileFor("index.html")?.readText())
    }
}
