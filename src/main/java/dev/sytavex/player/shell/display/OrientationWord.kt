package dev.sytavex.player.shell.display

/**
 * Renders an orientation as a short word: "portrait" or "landscape", then the turn and the
 * mechanism when there is a turn, then " not-upright" when not upright.
 */
internal object OrientationWord {
    fun of(portrait: Boolean, turn: Turn, mechanism: String, upright: Boolean): String {
        return buildString {
            append(if (portrait) "portrait" else "landscape")
            // The mechanism is written only alongside a turn; portrait, Turn.NONE and upright give
            // just "portrait".
            if (turn != Turn.NONE) append(' ').append(turn.wire).append(' ').append(mechanism)
            if (!upright) append(" not-upright")
        }
    }
}
