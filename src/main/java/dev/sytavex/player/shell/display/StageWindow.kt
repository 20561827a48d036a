package dev.sytavex.player.shell.display

/** Sizes and overlaps of the stage within the window. */
object StageWindow {
    /** The window's size seen from the stage's frame. */
    fun size(windowWidth: Int, windowHeight: Int, quarters: Int): Pair<Int, Int> =
        Turned.stageSize(windowWidth, windowHeight, quarters)

    /**
     * How far a view's bottom runs past the bottom of the window, less
     * [keyboard] taken from that edge; never negative.
     */
    fun covered(viewTopInWindow: Int, viewHeight: Int, windowHeight: Int, keyboard: Int = 0) =
        maxOf(0, viewTopInWindow + viewHeight - (windowHeight - keyboard))
}
