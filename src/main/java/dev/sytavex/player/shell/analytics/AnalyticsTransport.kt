package dev.sytavex.player.shell.analytics

import java.io.IOException

/**
 * Sends one analytics request: posts [body] to [path] on the settings' host and returns the
 * HTTP status, throwing when the request could not complete.
 */
fun interface AnalyticsTransport {
    /**
     * Callers handle two failures: a thrown IOException and a returned status code.
     */
    @Throws(IOException::class)
    fun post(
        settings: AnalyticsSettings,
        path: String,
        body: String,
    ): Int
}
