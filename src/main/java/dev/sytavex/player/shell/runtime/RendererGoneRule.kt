package dev.sytavex.player.shell.runtime

/**
 * What a terminated page process means, given whether a finish already owns the outcome.
 */
object RendererGoneRule {
    /** True when the death is unintentional and nothing else is accounting for the session. */
    fun reports(current: Boolean, finishing: Boolean): Boolean = current && !finishing
}
