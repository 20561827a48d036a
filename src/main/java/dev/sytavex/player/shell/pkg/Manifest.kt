package dev.sytavex.player.shell.pkg

/**
 * A parsed channel-package manifest.
 */
data class Manifest(
    val id: String,
    val version: String,
    val name: String,
    val playerApi: String,
    val entry: String,
    val displayProfiles: List<String>,
    val networkAllow: List<String>,
    // Each maps a package path to an upstream target.
    val proxies: List<Proxy>,
    val capabilities: List<String>,
    val files: List<FileEntry>,
) {
    /** The file entries keyed by package-relative path. */
    val filesByPath: Map<String, FileEntry> by lazy { files.associateBy { it.path } }

    /**
     * sha256 must be 64 lowercase hex characters for fileFor to resolve it. If paths repeat,
     * filesByPath keeps the last entry.
     */
    data class FileEntry(val path: String, val sha256: String, val size: Long)

    data class Proxy(val path: String, val target: String, val methods: Set<String>, val cacheSeconds: Long?)
}
