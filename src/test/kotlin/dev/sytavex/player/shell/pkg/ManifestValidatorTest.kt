/*
 * Checks ManifestValidator.parse on manifest JSON. Invalid input gives ManifestResult.Invalid,
 * with each problem tagged by a path; valid input gives Ok. The problems helper casts, so a
 * manifest that passes by mistake fails the test with a ClassCastException.
 */
package dev.sytavex.player.shell.pkg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ManifestValidatorTest {
    private fun problems(json: String): List<PackageProblem> =
        (ManifestValidator.parse(json.toByteArray()) as ManifestResult.Invalid).problems

    /**
     * Only the form of the hash matters in these tests; no file content is compared with it.
     */
    private val sha = "a".repeat(64)

    @Test
    fun everyProblemIsListedWithItsPath() {
        // One manifest holds many faults. The test asserts that each listed path is reported, not
        // that no others are.
        val found = problems("""{"manifestVersion":1,"id":"Lobby","version":"1 0","name":"","createdAt":"yesterday",
            "playerApi":"latest","entry":"../index.html","displayProfiles":[],"extra":true,
            "files":[{"path":"a.js","sha256":"$sha","size":1},{"path":"A.js","sha256":"$sha","size":-1}]}""")
        val paths = found.map { it.path }
        // $.files[1].size points at the second file entry, whose size is -1.
        for (path in listOf("$.id", "$.version", "$.name", "$.createdAt", "$.playerApi", "$.entry", "$.extra", "$.files[1].size")) {
            assertTrue("$path in $found", path in paths)
        }
    }

    @Test
    fun filesThatCollideOrAnEntryNotListedAreRefused() {
        fun manifest(files: String, entry: String = "index.html") = """{"manifestVersion":1,"id":"lobby","version":"1",
            "name":"L","createdAt":"2026-12-01T10:00:00Z","playerApi":"^1","entry":"$entry",
            "displayProfiles":["bluefin-55-4k"],"files":[$files]}"""
        val index = """{"path":"index.html","sha256":"$sha","size":1}"""
        // Collisions name the file's own path, while the entry problem is reported at the JSON
        // path $.entry.
        assertEquals(listOf(PackageProblem("Index.html", "differs from 'index.html' only by case")),
            problems(manifest("$index,{\"path\":\"Index.html\",\"sha256\":\"$sha\",\"size\":1}")))
        assertEquals(listOf(PackageProblem("index.html", "is listed twice")), problems(manifest("$index,$index")))
        assertEquals(listOf(PackageProblem("$.entry", "'main.html' is not listed in files")),
            problems(manifest(index, entry = "main.html")))
        assertTrue(ManifestValidator.parse(manifest(index).toByteArray()) is ManifestResult.Ok)
    }
}
