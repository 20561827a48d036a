package dev.sytavex.player.shell.content

import dev.sytavex.player.shell.bridge.AnalyticsEvent

/**
 * Where the shell delivers a validated analytics event.
 *
 * [packageId] is the host's own id for the caller's package and [packageVersion] its installed
 * version. The event itself is passed through verbatim.
 */
fun interface AnalyticsSink {

    /**
     * Forward one event. Returns whether it was accepted for delivery.
     *
     * [visitorSessionActive] is the host's view of a visitor-mode playback session at delivery
     * time.
     */
    fun accept(
        packageId: String,
        packageVersion: String,
        event: AnalyticsEvent,
        visitorSessionActive: Boolean,
        atMillis: Long,
    ): Boolean

    /**
     * A visitor-mode playback session for [packageId] opened or closed. Optional; an
     * implementation may ignore it.
     */
    fun visitorSession(packageId: String, active: Boolean, atMillis: Long) {}
}
