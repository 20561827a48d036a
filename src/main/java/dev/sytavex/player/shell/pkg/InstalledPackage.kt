package dev.sytavex.player.shell.pkg

import java.io.File

/**
 * A package laid out on disk: the parsed [manifest] plus the directory it
 * lives under and the content-addressed `objects/` pool its files live in.
 * Paths are answered by mapping through the manifest's own digests, never by
 * recomputation.
 */
class InstalledPackage(val manifest: Manifest, val dir: File, val manifestSha256: String, private val objects: File) {
    val id: String get() = manifest.id
    val version: String get() = manifest.version

    /** The host this package is served from. */
    val host: String = PackageOrigin.hostFor(manifest.id)

    /** The package's origin. */
    val origin: String = PackageOrigin.originFor(manifest.id)

    /** URL of the entry document. */
    val entryUrl: String get() = urlFor(manifest.entry)

    /** URL for a package-relative path, with each segment percent-encoded. */
    fun urlFor(path: String): String =
        "$origin/" + path.split('/').joinToString("/") { segment ->
            buildString {
                // Encodes UTF-8 bytes, so "é" becomes "%C3%A9"; slashes between segments stay
                // literal.
                for (by in segment.toByteArray(Charsets.UTF_8)) {
                    // Non-ASCII bytes are negative, map outside every allowed range and are always
                    // percent-encoded.
                    val c = by.toInt().toChar()
                    when {
                        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "-._~" -> append(c)
                        else -> append('%').append("%02X".format(by.toInt() and 0xFF))
                    }
                }
            }
        }

    /**
     * The pool file backing a package-relative path, or null if it is not part
     * of the manifest or its digest file is missing or size-mismatched.
     */
    fun fileFor(path: String): File? {
        val entry = manifest.filesByPath[path] ?: return null
        // Only 64 lowercase hex characters pass, so no separator or ".." can leave objects.
        if (!OBJECT_NAME.matches(entry.sha256)) return null
        val f = File(objects, entry.sha256)
        // Only length is checked; content is not rehashed.
        return f.takeIf { it.isFile && it.length() == entry.size }
    }

    private companion object {
        val OBJECT_NAME = Regex("^[a-f0-9]{64}$")
    }
}
