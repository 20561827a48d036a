package dev.sytavex.player.shell.capture

import kotlin.math.max

/**
 * The hard-pause switch for player-window capture. It is one small state machine with no
 * retained pixels of its own: the capture pipeline asks it [isPaused] before a grab.
 *
 * - [pause] starts a pause that lapses on its own after at most the configured limit. One
 *   pause at a time: a pause issued while another runs answers a [PauseResult.Refused],
 *   never an override and never an extension.
 * - After a timed-out pause the next pause is refused until [resume] is called.
 * - [reloaded] ends a running pause and drops the masks.
 *
 * [mask] holds the privacy rectangles the pipeline paints out; a new set replaces the
 * previous one.
 *
 * Every closed pause is kept as one [Pause] entry (up to [MAX_HISTORY], oldest dropped
 * first): when it began, when it ended, its reason, and what ended it. [pauses] reads it.
 */
class CaptureControl(
    /** Wall-clock millis since epoch. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** The configured longest pause in milliseconds. */
    private val limitMs: () -> Long = { 60_000L },
) {
    /** A timed pause that lapsed (not a `resume`): the next pause waits for [resume]. */
    private var needsResume: Boolean = false

    /** The running pause's reason (null = untagged). */
    private var pauseReason: String? = null

    /** Whether a pause is running. */
    private var paused: Boolean = false

    /** When the running pause began; one pause at a time, so one number suffices. */
    private var pausedFrom: Long = 0

    /** When the running pause lapses — [pausedFrom] + min(asked, limit-at-the-pause), decided once. */
    private var pausedUntil: Long = 0

    /** The window's current privacy mask, or empty. */
    private var masks: List<Rect> = emptyList()

    /** The pause record: one oldest-first entry per closed pause, bounded ([MAX_HISTORY]). */
    private val history = ArrayDeque<Pause>()

    /** A capture-relative screen area the pipeline paints out. */
    data class Rect(val left: Int, val top: Int, val right: Int, val bottom: Int)

    /** The outcome of [pause]: either the pause began, or it was refused. */
    sealed class PauseResult {
        /** The pause began; it lapses at epoch-ms [until]. */
        data class Started(val until: Long) : PauseResult()

        /** A pause is already running, a timed pause still waits on [resume], or the asked duration was not positive. */
        data class Refused(val why: String) : PauseResult()
    }

    /**
     * Begin a hard pause lasting at most the configured limit (at least 1 ms), or
     * [askedMs] if that is shorter; a null [askedMs] takes the configured limit. Refused
     * while a pause runs, after a lapsed pause until [resume], and for a non-positive
     * [askedMs].
     */
    @Synchronized
    fun pause(reason: String?, askedMs: Long? = null): PauseResult {
        // Close a lapsed pause first, so it sets the lapse-lock and is refused below as needing
        // resume rather than as still running.
        expire()
        if (paused) {
            return PauseResult.Refused("capture is already paused; a pause cannot be extended")
        }
        if (needsResume) {
            return PauseResult.Refused(
                "the last pause ran into its time limit; resume capture before pausing again",
            )
        }
        if (askedMs != null && askedMs <= 0) return PauseResult.Refused("the pause must last longer than nothing")
        // A zero or negative configured limit still yields a 1 ms pause, so pausedUntil always
        // lies after pausedFrom.
        val configured = limitMs().coerceAtLeast(1)
        val now = clock()
        paused = true
        pausedFrom = now
        // The limit is read once here, and changing it later never moves a running pause. With a
        // 60000 ms limit, asking 90000 or null lapses at now + 60000, and asking 5000 lapses at
        // now + 5000.
        pausedUntil = now + minOf(askedMs ?: configured, configured)
        // Reasons longer than MAX_REASON characters are cut, not refused.
        pauseReason = reason?.take(MAX_REASON)
        return PauseResult.Started(until = pausedUntil)
    }

    /** Lift the pause and the lapse-lock. Returns true only when a pause was running. */
    fun resume(): Boolean =
        synchronized(this) {
            // Expiring first records a lapsed pause as time-limit, so resume then answers false
            // for it.
            expire()
            // Cleared even when nothing was running, which is how a lapsed pause gets unlocked.
            needsResume = false
            if (paused) {
                end(clock(), ENDED_RESUME)
                true
            } else {
                false
            }
        }

    /**
     * The open track changed or went away: end a running pause, clear the lapse-lock and
     * drop the masks.
     */
    @Synchronized
    fun reloaded() {
        expire()
        if (paused) end(clock(), ENDED_RELOAD)
        needsResume = false
        masks = emptyList()
    }

    /**
     * Replace the window's privacy mask. Every rect must be non-empty and lie within
     * 0..[MAX_COORD], with at most [MAX_MASKS] rects. `[]` lifts every mask. Returns false
     * on a rejected set.
     */
    fun mask(rects: List<Rect>): Boolean =
        synchronized(this) {
            // An empty list passes, since all() is true on empty. A rejected set leaves the
            // previous masks in place.
            val ok =
                rects.size <= MAX_MASKS &&
                    rects.all {
                        it.left >= 0 && it.top >= 0 && it.right > it.left &&
                            it.bottom > it.top &&
                            it.right <= MAX_COORD && it.bottom <= MAX_COORD
                    }
            // Stored as a copy, so later changes to the caller's list do not alter the mask.
            if (ok) masks = rects.toList()
            ok
        }

    /** Whether capture is paused right now (a timed-out pause reads as not paused). */
    val isPaused: Boolean
        @Synchronized get() {
            expire()
            return paused
        }

    /** The current mask set ([mask]'s store). */
    @Synchronized
    fun masks(): List<Rect> = masks

    /** The capture state: [STATE_PAUSED], [STATE_MASKED] or [STATE_OK]. */
    @Synchronized
    fun state(): String {
        expire()
        return when {
            // A pause outranks masks, so a paused window with masks reads as paused.
            paused -> STATE_PAUSED
            masks.isNotEmpty() -> STATE_MASKED
            else -> STATE_OK
        }
    }

    /**
     * The pause record over the span `[fromMs..toMs]`. Oldest-first: up to [MAX_HISTORY]
     * closed pauses, plus the running pause while it is running (its `to` is null). Every
     * returned entry overlaps the span; a running pause counts as lasting until now.
     */
    @Synchronized
    fun pauses(
        fromMs: Long,
        toMs: Long,
    ): List<Pause> {
        expire()
        val now = clock()
        val open =
            if (paused) {
                listOf(Pause(from = pausedFrom, to = null, reason = pauseReason, endedBy = null))
            } else {
                emptyList()
            }
        // Both ends are inclusive: a pause ending at 2000 is kept for a span starting at 2000.
        return (history.toList() + open).filter { (it.to ?: now) >= fromMs && it.from <= toMs }
    }

    /**
     * One pause: the window [from..to] (ms since epoch; `to` is null while running), the
     * reason it was given (null = untagged), and how it ended — `resume`, `time-limit`, or
     * `reload` (null while running).
     */
    data class Pause(
        val from: Long,
        val to: Long?,
        val reason: String?,
        val endedBy: String?,
    )

    /** If the running pause has outlived its limit, end it in the record and set the lapse-lock. */
    private fun expire() {
        /**
         * There is no timer, so a lapse is only recorded when some method calls this.
         */
        if (paused && clock() >= pausedUntil) {
            // Recorded at pausedUntil, not when noticed: a pause due at 61000 and seen at 90000
            // ends at 61000.
            end(pausedUntil, ENDED_TIME_LIMIT)
            needsResume = true
        }
    }

    /** Close the running pause into the record. */
    private fun end(
        at: Long,
        by: String,
    ) {
        paused = false
        // Drop before adding, so the record never exceeds MAX_HISTORY.
        if (history.size >= MAX_HISTORY) history.removeFirst()
        // max keeps to no earlier than from if the wall clock stepped back during the pause.
        history.addLast(Pause(from = pausedFrom, to = max(at, pausedFrom), reason = pauseReason, endedBy = by))
        pauseReason = null
    }

    companion object {
        /** Largest mask rect coordinate accepted. */
        const val MAX_COORD: Int = 16384

        /** Most rects one mask set may carry. */
        const val MAX_MASKS: Int = 64

        /** Longest kept reason on a pause record. */
        const val MAX_REASON: Int = 256

        /** Most closed pauses kept in the record. */
        const val MAX_HISTORY: Int = 500

        const val STATE_OK = "ok"
        const val STATE_PAUSED = "paused"
        const val STATE_MASKED = "masked"

        /** What ended a pause. */
        const val ENDED_RESUME = "resume"
        const val ENDED_TIME_LIMIT = "time-limit"
        const val ENDED_RELOAD = "reload"
    }
}
