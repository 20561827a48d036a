package dev.sytavex.player.shell.content

import dev.sytavex.player.shell.bridge.AnalyticsEvent

/**
 * An [AnalyticsSink] that keeps count: it accepts every event and counts how many it has seen.
 */
internal class CountingAnalyticsSink : AnalyticsSink {

    /**
     * Volatile so readers on other threads see the latest count; only accept changes it.
     */
    @Volatile var accepted: Long = 0
        private set

    override fun accept(
        packageId: String,
        packageVersion: String,
        event: AnalyticsEvent,
        visitorSessionActive: Boolean,
        atMillis: Long,
    ): Boolean {
        accepted++
        return true
    }
}
