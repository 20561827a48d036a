package dev.sytavex.player.shell.display

import kotlin.math.abs
import kotlin.math.round
import kotlin.math.roundToInt

/** A measurement of the page's viewport as the page reports it. */
data class ViewportMeasurement(
    val innerWidth: Int,
    val innerHeight: Int,
    val devicePixelRatio: Double,
    val visualViewportScale: Double,
    val clientWidth: Int,

    /** The orientation type, as the page believes it to be. */
    val orientationType: String? = null,

    /** The orientation angle, as the page believes it to be. */
    val orientationAngle: Int? = null,

    /** Whether `(orientation: portrait)` matches. */
    val portraitMedia: Boolean? = null,

    /** `window.visualViewport`, or null where it does not exist. */
    val visual: Visual? = null,

    /** How far the document is scrolled. */
    val scrollX: Double = 0.0,
    val scrollY: Double = 0.0
) {
    /**
     * Mirrors the fields of window.visualViewport, in CSS pixels.
     */
    data class Visual(
        val width: Double,
        val height: Double,
        val offsetLeft: Double,
        val offsetTop: Double,
        val pageLeft: Double,
        val pageTop: Double
    )

    /**
     * Sizes must be equal to the pixel. The ratio may be off by under 0.01, so 2.625 against 2.63
     * still matches.
     */
    fun matches(profile: DisplayProfile): Boolean =
        innerWidth == profile.viewportWidth &&
            innerHeight == profile.viewportHeight &&
            abs(devicePixelRatio - profile.pixelRatio) < 0.01

    /**
     * The same test without the pixel ratio.
     */
    fun sizeMatches(profile: DisplayProfile): Boolean =
        innerWidth == profile.viewportWidth && innerHeight == profile.viewportHeight

    /**
     * The ways the picture is off: a visual viewport whose size differs from the
     * layout viewport or that is offset within it or the document, and a
     * scrolled document, each by more than one CSS pixel.
     */
    fun pictureProblems(): List<String> {
        val problems = mutableListOf<String>()
        // The local copy lets the null check hold inside the block.
        val visual = visual
        if (visual != null) {
            if (visual.width.differs(innerWidth.toDouble()) || visual.height.differs(innerHeight.toDouble())) {
                problems += "the visual viewport is ${visual.width.css()} x ${visual.height.css()} " +
                    "in a layout viewport of $innerWidth x $innerHeight"
            }
            if (visual.offsetLeft.differs(0.0) || visual.offsetTop.differs(0.0)) {
                problems += "the visual viewport lies at ${visual.offsetLeft.css()}, " +
                    "${visual.offsetTop.css()} of the layout viewport"
            }
            if (visual.pageLeft.differs(0.0) || visual.pageTop.differs(0.0)) {
                problems += "the visual viewport lies at ${visual.pageLeft.css()}, " +
                    "${visual.pageTop.css()} of the document"
            }
        }
        // Scrolling is checked even when no visual viewport was reported.
        if (scrollX.differs(0.0) || scrollY.differs(0.0)) {
            problems += "the document is scrolled to ${scrollX.css()}, ${scrollY.css()}"
        }
        // Empty when nothing is off.
        return problems
    }

    /**
     * A difference of exactly 1.0 is not counted: 361 against 360 passes, while 361.5 does not.
     */
    private fun Double.differs(other: Double): Boolean = abs(this - other) > Picture.CSS_TOLERANCE

    // Whole values without a fraction, others to two decimals.
    private fun Double.css(): String =
        if (this == round(this)) toLong().toString() else ((this * 100).roundToInt() / 100.0).toString()
}
