package dev.sytavex.player.shell.display

import dev.sytavex.player.shell.capture.CaptureControl

/** Mapping between the turned stage's frame and the window's frame, in quarter turns. */
object Turned {
    /** Quarter turns (0..3) from the display's rotation ([displayRotation], 0..3) to the turn's. */
    fun quarters(turn: Turn, displayRotation: Int): Int =
        if (turn == Turn.NONE) 0 else ((turn.rotation - displayRotation) % 4 + 4) % 4

    /** The stage's size seen from the window's frame: swapped on odd quarters. */
    fun stageSize(windowWidth: Int, windowHeight: Int, quarters: Int): Pair<Int, Int> =
        if (quarters % 2 == 1) windowHeight to windowWidth else windowWidth to windowHeight

    /** A stage-frame rect in the window's frame. */
    fun toWindow(r: CaptureControl.Rect, windowWidth: Int, windowHeight: Int, quarters: Int): CaptureControl.Rect =
        when (((quarters % 4) + 4) % 4) {
            // The double modulo maps negative quarters into 0..3, e.g. -1 to 3.
            0 -> r
            // Example: with window width 1080, rect (0,0,100,50) becomes (1030,0,1080,100).
            1 -> CaptureControl.Rect(windowWidth - r.bottom, r.left, windowWidth - r.top, r.right)
            2 -> CaptureControl.Rect(windowWidth - r.right, windowHeight - r.bottom,
                                     windowWidth - r.left, windowHeight - r.top)
            else -> CaptureControl.Rect(r.top, windowHeight - r.right, r.bottom, windowHeight - r.left)
        }

    /** A point in the window's frame in the stage's frame. */
    fun fromWindow(x: Int, y: Int, windowWidth: Int, windowHeight: Int, quarters: Int): Pair<Int, Int> =
        when (((quarters % 4) + 4) % 4) {
            0 -> x to y
            // Inverse of the one-quarter case of toWindow: window point (1030,0) maps back to
            // (0,50).
            1 -> y to (windowWidth - x)
            2 -> (windowWidth - x) to (windowHeight - y)
            else -> (windowHeight - y) to x
        }

    /** A pixel index in a turned image of [width] x [height] in the upright image. */
    fun toUpright(x: Int, y: Int, width: Int, height: Int, quarters: Int): Pair<Int, Int> =
        when (((quarters % 4) + 4) % 4) {
            0 -> x to y
            // Minus one because these are pixel indices 0..width-1. In a 4-wide image, x 3 gives
            // upright y 0.
            1 -> y to (width - 1 - x)
            2 -> (width - 1 - x) to (height - 1 - y)
            else -> (height - 1 - y) to x
        }
}
