package dev.sytavex.player.shell.content

import kotlinx.serialization.json.JsonObject

/**
 * Everything the shell has decided about the running site, held as one value:
 * which manifest, which version, what context, which capabilities and which proxy credentials.
 */
data class ContentState(
    val manifestSha256: String,
    val desiredVersion: Long,
    val context: JsonObject,
    val capabilities: Set<String>,
    val proxyCredentials: Map<String, Map<String, String>>,
) {
    // Only the keys of the context and the credentials are printed, so their values stay
    // out of log files.
    override fun toString() =
        "ContentState(manifestSha256=$manifestSha256, desiredVersion=$desiredVersion, " +
            "context=${context.keys}, capabilities=$capabilities, " +
            "proxyCredentials=${proxyCredentials.keys})"
}
