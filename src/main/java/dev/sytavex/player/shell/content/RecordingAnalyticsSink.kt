/*
 * Keeps analytics events and visitor-session changes in memory, up to max of each, and passes
 * calls on to next when one is set. Both methods are synchronized on the sink.
 */
package dev.sytavex.player.shell.content

import dev.sytavex.player.shell.bridge.AnalyticsEvent

class RecordingAnalyticsSink(
    private val max: Int = 1000,
    private val next: AnalyticsSink? = null,
) : AnalyticsSink {

    data class Taken(
        val packageId: String,
        val packageVersion: String,
        val event: AnalyticsEvent,
        val visitorSessionActive: Boolean,
        val atMillis: Long,
    )

    val events = ArrayList<Taken>()
    val sessions = ArrayList<Pair<String, Boolean>>()

    var refuse = false

    @Synchronized
    override fun accept(
        packageId: String,
        packageVersion: String,
        event: AnalyticsEvent,
        visitorSessionActive: Boolean,
        atMillis: Long,
    ): Boolean {
        if (refuse) return false
        // Without next, recording stops at max and later events are refused; with next, the oldest
        // is dropped, so max 2 keeps the second and third events.
        if (next == null && events.size >= max) return false
        if (events.size >= max) events.removeAt(0)
        events.add(Taken(packageId, packageVersion, event, visitorSessionActive, atMillis))
        // Returns next's answer, or true when there is none.
        return next?.accept(packageId, packageVersion, event, visitorSessionActive, atMillis) ?: true
    }

    @Synchronized
    override fun visitorSession(packageId: String, active: Boolean, atMillis: Long) {
        // Sessions are never evicted: past max they go unrecorded but still reach next.
        if (sessions.size < max) sessions.add(packageId to active)
        next?.visitorSession(packageId, active, atMillis)
    }
}
