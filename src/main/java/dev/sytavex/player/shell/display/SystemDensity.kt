package dev.sytavex.player.shell.display

import dev.sytavex.player.shell.config.ShellConfig

/** The viewport mechanism that keeps every default behaviour of [ViewportMechanism]. */
class SystemDensity: ViewportMechanism {
    /**
     * The only override; everything else is the interface's default.
     */
    override val name = ShellConfig.MECHANISM_SYSTEM_DENSITY
}
