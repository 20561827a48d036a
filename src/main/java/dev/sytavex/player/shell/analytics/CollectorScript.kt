package dev.sytavex.player.shell.analytics

import java.io.InputStream

/**
 * Loads the bundled collector script and wraps it so that it runs in the
 * main frame only.
 */
object CollectorScript {
    /** The asset name of the bundled collector script. */
    const val ASSET = "usher-collector.js"

    /**
     * Volatile makes a script cached by one thread visible to others. Concurrent first calls may
     * each read the asset.
     */
    @Volatile
    private var cached: String? = null

    /**
     * The framed script to inject, cached after the first successful read,
     * or null when it cannot be read or is blank. [open] opens the asset as
     * a stream.
     */
    fun get(open: () -> InputStream): String? {
        cached?.let { return it }
        val script = try {
            open().use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            // A read failure is not cached, so the next call tries again.
            null
        } ?: return null
        // A blank script is not cached either, and returns null.
        if (script.isBlank()) return null
        // The newline before the closing brace stops a trailing line comment in the collector from
        // swallowing it.
        val framed = mainFrameOnly(script)
        cached = framed
        return framed
    }

    /** Wraps the collector so that it runs only in the top-level frame. */
    fun mainFrameOnly(collector: String): String = "if(window===window.top){$collector\n}"
}
