package dev.sytavex.player.shell.display

import dev.sytavex.player.shell.config.ShellConfig

/**
 * The known display profiles, by id.
 */
object DisplayProfiles {

    /**
     * A 3840 × 2160 panel claiming a 1920 × 1080 CSS viewport.
     */
    val BLUEFIN_55_4K = DisplayProfile("bluefin-55-4k", 3840, 2160, 1920, 1080)

    /**
     * The same panel in portrait: 2160 × 3840, claiming a 1080 × 1920 CSS viewport.
     */
    val BLUEFIN_55_4K_PORTRAIT = DisplayProfile("bluefin-55-4k-portrait", 2160, 3840, 1080, 1920)

    /**
     * associateBy keeps the last profile for a repeated id, so every id here must stay distinct or
     * byId loses one.
     */
    private val all: Map<String, DisplayProfile> =
        listOf(BLUEFIN_55_4K, BLUEFIN_55_4K_PORTRAIT).associateBy { it.id }

    /**
     * Look up a DisplayProfile by ID.
     */
    fun byId(id: String): DisplayProfile? = all[id]

    /**
     * The profile a shell config forces: its own profile, else the one named by its
     * viewport profile id, else [BLUEFIN_55_4K].
     */
    fun inForce(config: ShellConfig): DisplayProfile = config.profile
        ?: byId(config.viewportProfile)
        ?: BLUEFIN_55_4K
}
