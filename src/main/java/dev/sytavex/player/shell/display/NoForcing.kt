package dev.sytavex.player.shell.display

/**
 * A mechanism that forces no viewport: every behaviour is the [ViewportMechanism] default.
 */
class NoForcing : ViewportMechanism {
    /**
     * The only member overridden, so nothing else differs from the defaults.
     */
    override val name: String = "none"
}
