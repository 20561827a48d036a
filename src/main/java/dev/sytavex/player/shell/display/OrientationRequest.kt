package dev.sytavex.player.shell.display

import kotlin.math.max
import kotlin.math.min

/**
 * Asks Android for a portrait orientation and judges, from readings of the display and the
 * window, whether the request was honoured. The other portrait orientation is tried at most
 * once.
 */
class OrientationRequest(private val turn: Turn, first: Ask? = null) {

    /** A portrait orientation to ask Android for. */
    enum class Ask(val wire: String) {
        PORTRAIT("portrait"),
        REVERSE_PORTRAIT("reverse-portrait"),
    }

    /** What one attempt found. */
    data class Reading(
        val rotation: Int,
        val windowWidth: Int,
        val windowHeight: Int,
        /** The largest window bounds allowed. */
        val maxWidth: Int,
        val maxHeight: Int,
        /** The panel's dimensions. */
        val panelWidth: Int,
        val panelHeight: Int,
    ) {
        /**
         * True when the window is as large as allowed and covers the panel, in either
         * orientation.
         */
        val fillsPanel: Boolean
            get() = windowWidth == maxWidth && windowHeight == maxHeight &&
                max(windowWidth, windowHeight) == max(panelWidth, panelHeight) &&
                min(windowWidth, windowHeight) == min(panelWidth, panelHeight)

        /** True when the display is at the turn's rotation with a portrait window filling the panel. */
        fun stands(turn: Turn): Boolean =
            rotation == turn.rotation && windowHeight > windowWidth && fillsPanel
    }

    /**
     * Every NotHonoured shares the wire "not-honoured"; the reason travels separately.
     */
    sealed class Verdict(val wire: String) {
        /** The display is at the rotation asked for, with a portrait window filling the panel. */
        object Honoured : Verdict("honoured")
        data class NotHonoured(val reason: String) : Verdict("not-honoured")

        /** No verdict yet. */
        object Pending : Verdict("pending")
    }

    /** What we asked for most recently. */
    var asked: Ask = first ?: if (turn == Turn.COUNTER_CLOCKWISE) {
        Ask.REVERSE_PORTRAIT
    } else {
        Ask.PORTRAIT
    }
        private set

    /**
     * Set once the other orientation has been asked, so a second opposite reading ends in
     * NotHonoured instead of flipping forever.
     */
    private var triedBoth = false

    var verdict: Verdict = Verdict.Pending
        private set

    /**
     * Weigh one reading, and return the orientation to ask next when we must ask again.
     *
     * [settled] means the reading is final, so a failure becomes a verdict rather than
     * [Verdict.Pending].
     */
    fun observe(reading: Reading, settled: Boolean): Ask? {
        val fillsPanel = reading.fillsPanel
        val portrait = reading.windowHeight > reading.windowWidth

        // At the rotation asked for: honoured only with a portrait window that fills the panel.
        if (reading.rotation == turn.rotation) {
            val reason = when {
                !portrait -> {
                    "the display is at the rotation asked for and the Shell's window is " +
                        "${reading.windowWidth} x ${reading.windowHeight}, which is not portrait"
                }
                !fillsPanel -> {
                    "Android says the display turned, and the Shell's window is " +
                        "${reading.windowWidth} x ${reading.windowHeight} on a panel of " +
                        "${reading.panelWidth} x ${reading.panelHeight}"
                }
                else -> null
            }
            verdict = when {
                reason == null -> Verdict.Honoured
                // An unsettled failure stays Pending; only a settled one becomes NotHonoured.
                !settled -> Verdict.Pending
                else -> Verdict.NotHonoured(reason)
            }
            return null
        }

        // Off the asked rotation, an unsettled reading never triggers another request.
        if (!settled) {
            verdict = Verdict.Pending
            return null
        }

        // Rotations are quarter turns 0 to 3, so turn rotation 1 has opposite 3, and 3 has (3 + 2)
        // % 4 = 1.
        val opposite = reading.rotation == (turn.rotation + 2) % 4

        // At the opposite rotation: ask for the other portrait orientation, once.
        if (opposite && !triedBoth) {
            triedBoth = true
            asked = if (asked == Ask.PORTRAIT) Ask.REVERSE_PORTRAIT else Ask.PORTRAIT
            verdict = Verdict.Pending
            // The caller must issue this request; the verdict stays Pending until a later reading.
            return asked
        }

        verdict = if (opposite) {
            Verdict.NotHonoured(
                "Android turns the display to rotation ${reading.rotation} for either " +
                    "portrait orientation; the mount needs rotation ${turn.rotation}",
            )
        } else {
            // Neither the asked nor the opposite rotation: no retry, the verdict is final.
            val reason = if (fillsPanel) {
                "Android left the display at rotation ${reading.rotation} and the Shell's " +
                    "window as it was"
            } else {
                "Android left the display at rotation ${reading.rotation} and gave the Shell " +
                    "a window of ${reading.windowWidth} x ${reading.windowHeight} on a panel " +
                    "of ${reading.panelWidth} x ${reading.panelHeight}"
            }
            Verdict.NotHonoured(reason)
        }
        return null
    }
}
