package dev.sytavex.player.shell.display

/** The viewport mechanism that keeps every default behaviour of [ViewportMechanism]. */
class SystemDensity: ViewportMechanism {
    /**
     * The only override; everything else is the interface's default.
     */
    override val name = "system-density"
}
