package dev.sytavex.player.shell.sandbox

import dev.sytavex.player.shell.pkg.Manifest

internal sealed class Decision {
    /** Serve the file at [path]. */
    data class ServeFile(val path: String) : Decision()

    /** Forward the request to [targetUrl] through a manifest-declared [proxy]. */
    data class Proxy(val proxy: Manifest.Proxy, val targetUrl: String) : Decision()

    /** Target is local. */
    data object AllowLocal : Decision()

    /** Connection to a non-local [host]:[port] on behalf of [origin]. */
    data class AllowNetwork(val origin: String, val host: String, val port: Int) : Decision()

    /** Refused, with an error [code], a [reason] and a [status]. */
    data class Block(val code: String, val reason: String, val status: Int) : Decision()
}
