/*
 * Builds package manifests and folders for the store and IPC tests. manifest lists every file with
 * its Durable.sha256 hash and byte size, and stage writes the manifest and feeds each file through
 * stageFile. install stages, commits with activation and returns the installed package. PAGE is a
 * two-file page whose index.html loads app.js.
 */
package dev.sytavex.player.shell.pkg

import java.io.File

/** Builds Package manifests and folders for the tests. */
object TestPackages {
    val PAGE = mapOf(
        "index.html" to "<!doctype html><title>t</title><script src=\"app.js\"></script>".toByteArray(),
        "app.js" to "document.title = 'ready';".toByteArray(),
    )

    /** A valid usher.json for [files]; [extra] is more top-level JSON, such as `"network":{..}`. */
    fun manifest(id: String, version: String, files: Map<String, ByteArray> = PAGE, extra: String = ""): ByteArray {
        // Entries follow the map's order; the hash and size come from the same bytes that get
        // staged.
        val listed = files.entries.joinToString(",") { (path, bytes) ->
            """{"path":"$path","sha256":"${Durable.sha256(bytes)}","size":${bytes.size}}"""
        }
        // extra goes in before files, with a trailing comma only when it is non-empty, so the JSON
        // stays valid either way.
        return ("""{"manifestVersion":1,"id":"$id","version":"$version","name":"Test $id",""" +
            """"createdAt":"2026-12-01T10:00:00Z","playerApi":"^1","entry":"index.html",""" +
            """"displayProfiles":["bluefin-55-4k"],${if (extra.isEmpty()) "" else "$extra,"}"files":[$listed]}""")
            .toByteArray()
    }

    /** Writes [files] and their manifest into staging of [store] as deploy [deployId]. */
    fun stage(store: PackageStore, deployId: String, id: String, version: String,
              files: Map<String, ByteArray> = PAGE, extra: String = "") {
        val dir = store.stagingDir(deployId).also { it.mkdirs() }
        File(dir, PackageStore.MANIFEST_NAME).writeBytes(manifest(id, version, files, extra))
        for ((path, bytes) in files) store.stageFile(deployId, path, bytes.inputStream())
    }

    /** Installs and activates Package [id] in [store]. */
    fun install(store: PackageStore, id: String, version: String = "1.0.0",
                files: Map<String, ByteArray> = PAGE, extra: String = ""): InstalledPackage {
        // The deploy id comes from the id and version with dots replaced by dashes, so lobby 1.0.0
        // gives d-lobby-1-0-0; commit below uses the same id.
        stage(store, "d-$id-$version".replace('.', '-'), id, version, files, extra)
        val result = store.commit("d-$id-$version".replace('.', '-'), activate = true)
        // The cast fails the test when the commit is refused.
        return (result as CommitResult.Installed).pkg
    }
}
