package dev.sytavex.player.shell.display

/** The mechanisms a turn can be carried by. */
object TurnMechanism {
    /** The WebView is rotated. */
    const val VIEW_ROTATION = "view-rotation"

    /** The Activity's requested orientation. */
    const val ACTIVITY_ORIENTATION = "activity-orientation"

    /** Everything the settings page may offer, the default first. */
    val ALL = listOf(ACTIVITY_ORIENTATION, VIEW_ROTATION)

    /** The default mechanism. */
    const val DEFAULT = ACTIVITY_ORIENTATION
}
