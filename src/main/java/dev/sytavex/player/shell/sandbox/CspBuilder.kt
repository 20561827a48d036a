/*
 * Builds the security headers for a Package's responses. The CSP is added only when asked for, and
 * the manifest's network origins are appended to the img, media and connect sources. headers
 * passes an empty grant set, so every permission is denied in the policy it sends.
 */
package dev.sytavex.player.shell.sandbox

import dev.sytavex.player.shell.pkg.Manifest

/** The security headers of every response a Package gets: its CSP and the permission policy. */
internal object CspBuilder {
    /** The permissions a Package may be granted; all others stay denied. */
    val GRANTABLE: Set<String> = linkedSetOf("accelerometer", "gyroscope", "magnetometer")

    private val DENIED = listOf("camera", "microphone", "geolocation", "payment", "usb", "display-capture")

    fun headers(manifest: Manifest, withContentSecurityPolicy: Boolean): Map<String, String> {
        val out = linkedMapOf(
            "X-Content-Type-Options" to "nosniff",
            "Referrer-Policy" to "no-referrer",
            "Permissions-Policy" to permissionsPolicy(emptySet()),
        )
        if (withContentSecurityPolicy) {
            val network = manifest.networkAllow.joinToString("") { " $it" }
            out["Content-Security-Policy"] = "default-src 'self'; script-src 'self'; " +
                "style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:$network; " +
                "media-src 'self' data: blob:$network; font-src 'self' data:; connect-src 'self'$network; " +
                "frame-src 'self'; object-src 'none'; base-uri 'self'; form-action 'self'"
        }
        return out
    }

    fun permissionsPolicy(granted: Set<String>): String =
        (GRANTABLE.map { if (it in granted) "$it=(self)" else "$it=()" } + DENIED.map { "$it=()" })
            .joinToString(", ")
}
