package dev.sytavex.player.shell.content

import kotlin.collections.ArrayDeque

/**
 * How often a page may make the shell report that its scripts threw.
 *
 * At most [PER_LOAD] reports per document load, and at most [PER_WINDOW] reports within any
 * span of [WINDOW_MS] milliseconds.
 */
internal class FaultBudget(private val clock: () -> Long) {

    private var thisLoad = 0
    private val times = ArrayDeque<Long>()

    /** A new document is loading: forget this load, not the window. */
    fun documentStarted() { thisLoad = 0 }

    fun take(): Boolean {
        val now = clock()
        // Timestamps more than WINDOW_MS old drop out; one exactly WINDOW_MS old still counts
        // against the window.
        while (times.isNotEmpty() && now - times.first() > WINDOW_MS) times.removeFirst()
        // A refused report is not recorded, so refusals never extend the wait.
        if (thisLoad >= PER_LOAD || times.size >= PER_WINDOW) return false
        thisLoad++
        times.addLast(now)
        return true
    }

    companion object {
        const val PER_LOAD = 20
        const val PER_WINDOW = 60
        const val WINDOW_MS = 600_000L
    }
}
