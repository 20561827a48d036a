/*
 * Converts between a Package id and its host by adding or removing a fixed suffix. The reverse
 * direction also requires the remainder to be a valid id.
 */
package dev.sytavex.player.shell.pkg

/**
 * Maps a Package id to the https host and origin it is served from, and back. The host is a name
 * of the Shell's own under `.invalid`, which no network resolves: every request to it is answered
 * by the Shell itself.
 */
object PackageOrigin {
    private const val SUFFIX = ".pkg.usher.invalid"
    private val PACKAGE_ID = Regex("^[a-z0-9][a-z0-9-]{0,62}$")

    fun hostFor(id: String): String = id + SUFFIX

    fun originFor(id: String): String = "https://" + hostFor(id)

    /** The Package id served from [host], or null when [host] is not a Package's. */
    fun packageIdOf(host: String): String? =
        host.removeSuffix(SUFFIX).takeIf { it.length < host.length && PACKAGE_ID.matches(it) }
}
