package dev.sytavex.player.shell.capture

/**
 * The user's capture configuration. Longest-side is the capture canvas size; quality tunes
 * JPEG.
 */
data class CaptureSettings(
    /** Whether capture runs at all. On by default. */
    val enabled: Boolean = true,
    /** Milliseconds between frames (0.1s – 10min). */
    val intervalMs: Long = 5_000,
    /** Longest side of the captured frame in pixels (64px – 3840px). */
    val longestSidePx: Int = 960,
    /** JPEG quality 1–100. */
    val jpegQuality: Int = 60,
    /** Eviction trigger: bound on the capture's own bytes, [MIN_BYTES]..[MAX_BYTES] (default 64 MiB). */
    val maxBytes: Long = 64 * 1024 * 1024,
    /** Eviction trigger: oldest-frame age bound, [MIN_AGE_MS]..[MAX_AGE_MS] (default 30 min). */
    val maxAgeMs: Long = 30 * 60_000,
    /** Longest a single hard pause may last without a `resume` ([MIN_PAUSE_LIMIT_MS]..[MAX_PAUSE_LIMIT_MS], default 60 s). */
    val pauseLimitMs: Long = 60_000,
    /**
     * Screenshot canvas longest side in pixels ([MIN_SIDE_PX]..[MAX_SIDE_PX], default
     * 1920); [longestSidePx] is the regular frame size.
     */
    val screenshotLongestSidePx: Int = 1920,
    /** Screenshot canvas JPEG quality 1–100 (default 80; the sibling of [jpegQuality]). */
    val screenshotJpegQuality: Int = 80,
) {
    /**
     * The constructor does not apply these bounds; they hold only where a caller checks a value
     * against them. The side bounds serve both longestSidePx and screenshotLongestSidePx.
     */
    companion object {
        const val MIN_INTERVAL_MS = 100L
        const val MAX_INTERVAL_MS = 600_000L
        const val MIN_SIDE_PX = 64
        const val MAX_SIDE_PX = 3840
        /**
         * 64 KiB; MAX_BYTES is 1 GiB.
         */
        const val MIN_BYTES = 64 * 1024L
        const val MAX_BYTES = 1024L * 1024 * 1024
        const val MIN_AGE_MS = 1_000L
        /**
         * 24 h = 86,400,000 ms; MAX_PAUSE_LIMIT_MS is 10 min = 600,000 ms.
         */
        const val MAX_AGE_MS = 24 * 60 * 60_000L
        const val MIN_PAUSE_LIMIT_MS = 1_000L
        const val MAX_PAUSE_LIMIT_MS = 10 * 60_000L
    }
}
