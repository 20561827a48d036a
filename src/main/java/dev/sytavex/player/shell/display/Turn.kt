package dev.sytavex.player.shell.display

/**
 * How far the player's world is turned.  [wire] is the name used in settings;
 * [rotation] is the display rotation (0..3) the turn corresponds to.
 */
enum class Turn(val wire: String, val rotation: Int) {
    NONE("none", 0),
    CLOCKWISE("clockwise", 3),
    COUNTER_CLOCKWISE("counter-clockwise", 1);

    companion object {
        /**
         * In declaration order, so NONE comes first.
         */
        val WIRE = entries.map(Turn::wire)
        /**
         * Null for a null or unknown wire name.
         */
        fun of(wire: String?): Turn? = entries.firstOrNull { it.wire == wire }
    }
}
