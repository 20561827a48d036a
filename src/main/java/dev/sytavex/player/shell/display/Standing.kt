package dev.sytavex.player.shell.display

/** Which orientation the Activity asks for. */
object Standing {
    /** What the Activity asks for: the turn, landscape, or the display as it is. */
    enum class Ask(val wire: String) {
        FOR_THE_TURN("for-the-turn"),
        LANDSCAPE("landscape"),
        AS_THE_DISPLAY_IS("as-the-display-is"),
    }

    /**
     * The turn itself when there is one and it is carried by the Activity's
     * orientation; landscape for any other turn or when kiosk mode is
     * permitted; otherwise the display as it is.
     */
    fun ask(turn: Turn, turnMechanism: String, kioskPermitted: Boolean): Ask = when {
        // Must precede the next branch, which also matches any turn. A turn carried by view
        // rotation falls through to landscape.
        turn != Turn.NONE && turnMechanism == TurnMechanism.ACTIVITY_ORIENTATION -> Ask.FOR_THE_TURN
        turn != Turn.NONE || kioskPermitted -> Ask.LANDSCAPE
        else -> Ask.AS_THE_DISPLAY_IS
    }
}
