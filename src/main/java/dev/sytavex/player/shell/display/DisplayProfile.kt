package dev.sytavex.player.shell.display

import kotlin.math.roundToInt

/**
 * A panel's physical geometry and the CSS viewport claimed for it.
 *
 * @param id stable key, looked up by [DisplayProfiles.byId].
 * @property physicalWidth the panel width, pixels.
 * @property physicalHeight the panel height, pixels.
 * @property viewportWidth the claimed CSS viewport width, in CSS pixels.
 * @property viewportHeight the claimed CSS viewport height, in CSS pixels.
 */
data class DisplayProfile(
    val id: String,
    val physicalWidth: Int,
    val physicalHeight: Int,
    val viewportWidth: Int,
    val viewportHeight: Int,
) {
    /** Physical pixels per CSS pixel across the width. */
    val pixelRatio: Double get() = physicalWidth.toDouble() / viewportWidth.toDouble()

    /** True when the claimed viewport is taller than it is wide. */
    val portrait: Boolean get() = viewportHeight > viewportWidth

    /**
     * Activity density that makes a window of the given width report this profile's CSS
     * viewport width: `dpi = 160 × window_px_width / viewport`.
     */
    fun densityDpiFor(windowWidthPx: Int): Int =
        (windowWidthPx * 160.0 / viewportWidth).roundToInt()
}
