package dev.sytavex.player.shell.bridge

import dev.sytavex.player.shell.pkg.InstalledPackage
import kotlinx.serialization.json.JsonObject

/** The shell's answers to API calls made by a package. */
interface PlayerApiHost {
    /** Current network state. */
    fun network(): JsonObject

    /** Device information for [pkg]. */
    fun deviceInfo(pkg: InstalledPackage): JsonObject

    /** Context snapshot for [pkg]. */
    fun context(pkg: InstalledPackage): JsonObject

    /** Masks the page region matched by [selector]. */
    fun mask(pkg: InstalledPackage, selector: String): Boolean

    /** Records an analytics [event] from [pkg]. */
    fun analytics(pkg: InstalledPackage, event: AnalyticsEvent): Boolean

    /** Reports a fault raised by [pkg]. */
    fun fault(
        pkg: InstalledPackage,
        message: String,
        name: String?,
        stack: String?,
        context: JsonObject?,
    ): Boolean

    /** Liveness signal from [pkg]. */
    fun alive(pkg: InstalledPackage)

    /** [pkg] reports that it is ready. */
    fun ready(pkg: InstalledPackage)

    /** Start or end of a visitor session. */
    fun visitorSession(pkg: InstalledPackage, active: Boolean)

    /** Pauses capture for [reason]. */
    fun pauseCapture(pkg: InstalledPackage, reason: String): String?

    /** Resumes capture. */
    fun resumeCapture(pkg: InstalledPackage)
}
