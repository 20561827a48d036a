package dev.sytavex.player.shell.display

import dev.sytavex.player.shell.config.ShellConfig

/**
 * A mechanism that forces no viewport: every behaviour is the [ViewportMechanism] default.
 */
class NoForcing : ViewportMechanism {
    /**
     * The only member overridden, so nothing else differs from the defaults.
     */
    override val name: String = ShellConfig.MECHANISM_NONE
}
