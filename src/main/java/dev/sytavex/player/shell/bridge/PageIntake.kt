package dev.sytavex.player.shell.bridge

/**
 * Admission for untrusted page-bound traffic. Token buckets bound both message
 * count and character count; [closed] is the fail-closed state after a flood
 * of drops.
 */
class PageIntake(
    private val burst: Int = BURST,
    private val perSecond: Int = PER_SECOND,
    private val charBurst: Long = CHAR_BURST,
    private val charsPerSecond: Long = CHARS_PER_SECOND,
    /** Separate, tighter character allowance for text admitted on the main thread. */
    private val mainCharBurst: Long = MAIN_CHAR_BURST,
    private val mainCharsPerSecond: Long = MAIN_CHARS_PER_SECOND,
    private val floodDrops: Int = FLOOD_DROPS,
    private val floodChars: Long = FLOOD_CHARS,
    private val windowMs: Long = FLOOD_WINDOW_MS,
    private val nanoTime: () -> Long = System::nanoTime,
    private val threadNanos: () -> Long = { 0L },
    private val onFlood: (Report) -> Unit = {},
) {
    var closed: Boolean = false
        private set

    // Buckets start full, so the first BURST messages pass without waiting.
    private var tokens = burst.toDouble()
    private var charTokens = charBurst.toDouble()
    private var mainCharTokens = mainCharBurst.toDouble()
    private var at = 0L
    private var started = false
    private var messages = 0L
    private var taken = 0L
    private var dropped = 0L
    private var droppedChars = 0L
    private var windowStart = 0L
    private var windowDropped = 0
    private var windowDroppedChars = 0L

    // Per-episode bookkeeping for [report]; an episode starts after a gap
    // longer than [QUIET_MS] between messages.
    private var burstStart = 0L
    private var burstMessages = 0L
    private var burstChars = 0L
    private var burstThreadAt = 0L
    private var burstThreadStart = 0L
    private var burstThreadMessages = 0L

    fun admit(): Boolean {
        val now = nanoTime()
        messages += 1
        // Here at still holds the previous message's time, since refill or the closed branch moves
        // it only afterwards.
        if (!started || now - at > QUIET_MS * 1_000_000L) {
            burstStart = now
            burstMessages = 0
            burstChars = 0
            burstThreadAt = threadNanos()
            burstThreadStart = burstThreadAt
            burstThreadMessages = 0
        }
        burstMessages += 1
        // Sampled at messages 64, 128 and so on of the episode, so report() sees thread time from
        // the last sample, not the latest message.
        if (burstMessages % THREAD_TIME_EVERY == 0L) {
            burstThreadAt = threadNanos()
            burstThreadMessages = burstMessages
        }
        // Counted but not passed to drop(), so onFlood fires at most once per instance, and
        // nothing in this class reopens intake.
        if (closed) {
            at = now
            dropped += 1
            return false
        }
        refill(now)
        if (tokens < 1.0) {
            drop(now, 0)
            return false
        }
        tokens -= 1.0
        taken += 1
        return true
    }

    /** Admit [chars] of decoded page text against the character budgets.
     *  [onMainThread] also debits the main thread's tighter allowance. */
    fun admitChars(chars: Int, onMainThread: Boolean): Boolean {
        // Relies on admit() having just refilled the buckets and set at; no refill happens here.
        if (closed) return false
        burstChars += chars
        // && binds tighter than ||, so the main-thread allowance is checked only when onMainThread
        // is true.
        return if (charTokens < chars || onMainThread && mainCharTokens < chars) {
            // The message was already counted as taken in admit(); undo that
            // while still feeding the flood detector.
            taken -= 1
            drop(at, chars.toLong())
            false
        } else {
            charTokens -= chars.toDouble()
            if (onMainThread) mainCharTokens -= chars.toDouble()
            true
        }
    }

    data class Report(
        val messages: Long,
        val taken: Long,
        val dropped: Long,
        val droppedChars: Long,
        val closed: Boolean,
        val burstMessages: Long,
        // Wall time of the current episode, in milliseconds.
        val burstMs: Double,
        val burstChars: Long = 0,
        // Thread time sampled over the current episode, in milliseconds.
        val burstThreadMs: Double = 0.0,
        val burstThreadMessages: Long = 0,
    )

    // Zero on an episode's first message, since burstStart equals at then.
    fun report() = Report(
        messages, taken, dropped, droppedChars, closed, burstMessages,
        (at - burstStart) / 1e6, burstChars,
        // Clamped so a backwards thread-time reading never goes negative.
        (burstThreadAt - burstThreadStart).coerceAtLeast(0) / 1e6, burstThreadMessages,
    )

    private fun refill(now: Long) {
        if (!started) {
            started = true
            at = now
            return
        }
        /**
         * A backwards clock adds nothing. At PER_SECOND 200, 0.5 s adds 100 tokens, capped at
         * BURST.
         */
        val elapsedSeconds = (now - at).coerceAtLeast(0) / 1e9
        tokens = (tokens + perSecond * elapsedSeconds).coerceAtMost(burst.toDouble())
        charTokens = (charTokens + charsPerSecond * elapsedSeconds)
            .coerceAtMost(charBurst.toDouble())
        mainCharTokens = (mainCharTokens + mainCharsPerSecond * elapsedSeconds)
            .coerceAtMost(mainCharBurst.toDouble())
        at = now
    }

    private fun drop(now: Long, chars: Long) {
        dropped += 1
        droppedChars += chars
        // A window opens on the first drop or once the current one is older than windowMs; either
        // threshold then closes intake, e.g. 2,000 drops or 64 MiB of dropped text within 10 s.
        if (windowDropped == 0 && windowDroppedChars == 0L || now - windowStart > windowMs * 1_000_000L) {
            windowStart = now
            windowDropped = 0
            windowDroppedChars = 0
        }
        windowDropped += 1
        windowDroppedChars += chars
        if (windowDropped < floodDrops && windowDroppedChars < floodChars) return
        closed = true
        onFlood(report())
    }

    companion object {
        /** the instantaneous message allowance */
        const val BURST = 400

        /** sustained message rate after the burst */
        const val PER_SECOND = 200

        /** instantaneous and sustained character allowances */
        const val CHAR_BURST = 16L * 1024 * 1024
        const val CHARS_PER_SECOND = 4L * 1024 * 1024

        /** instantaneous character allowance on the main thread */
        const val MAIN_CHAR_BURST = 1L * 1024 * 1024

        /** sustained character rate on the main thread */
        const val MAIN_CHARS_PER_SECOND = 256L * 1024

        const val FLOOD_DROPS = 2_000
        const val FLOOD_CHARS = 64L * 1024 * 1024
        const val FLOOD_WINDOW_MS = 10_000L

        /** a message more than this long after the previous one opens a new
         *  episode for [report] */
        const val QUIET_MS = 250L

        /** thread time is sampled every Nth message rather than per message */
        const val THREAD_TIME_EVERY = 64L
    }
}
