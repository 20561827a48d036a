package dev.sytavex.player.shell.content

import kotlin.math.min

/**
 * Whether the shown content is still alive, judged from its heartbeats.
 *
 * A pure machine over a clock: the content calls [alive], the host polls [check] and [status].
 * It only reports verdicts; acting on them is the caller's business.
 */
class ContentLiveness(private val clock: () -> Long) {

    companion object {
        /** Armed silence that earns the lost verdict. */
        const val LOST_MS = 15_000L

        /** Silence that earns the lost verdict while a return is expected but nothing has armed. */
        const val RETURN_MS = 60_000L

        /** Backoff per consecutive loss: 0, 10 s, 30 s, 1 min, 2 min, 5 min and capped. */
        val BACKOFF_MS = longArrayOf(0L, 10_000L, 30_000L, 60_000L, 120_000L, 300_000L)

        /** Watched stability this long after arming resets the consecutive count to zero. */
        const val STABLE_MS = 120_000L

        /** Silence from which [status] reports [Status.LATE]. */
        const val LATE_MS = 10_000L

        /** Upper bound on silence tolerated during a visitor session while the renderer answers. */
        const val DEAD_MS = 60_000L

        /** A renderer silent for less than this counts as answering. */
        const val DEAD_RENDERER_MS = 10_000L
    }

    enum class Status(val wire: String) {
        OK("ok"),
        LATE("late"),
        LOST("lost"),
        NO_PRESENTATION("no-presentation"),
    }

    sealed class Verdict {
        data object Fine : Verdict()

        data class Lost(

            val silentMs: Long,
            val delayMs: Long,
            val consecutive: Int,
            /** A visitor-mode session was active when the content went silent. */
            val duringVisitorSession: Boolean,
            /** The renderer answered within [DEAD_RENDERER_MS] while the content was silent. */
            val rendererAnswering: Boolean,
            /** The content had never sent a heartbeat since the document started. */
            val neverArmed: Boolean,
        ) : Verdict()
    }

    private var showing = false
    /**
     * Starts true, so a new machine judges silence before any inFront call.
     */
    private var watching = true
    private var armed = false
    private var loadedAt = 0L
    /**
     * This is the arming time, which STABLE_MS is measured from.
     */
    private var firstAlive = 0L

    private var lastAlive = 0L
    private var consecutive = 0
    private var lost = false

    private var expectReturn = false

    /** The content went to the background; silence is not judged while away. */
    fun notInFront() {
        watching = false
    }

    /** The content came back to front: the heartbeat clock is re-baselined from now. */
    fun inFront() {
        // A repeated inFront call is a no-op, so it cannot push the baseline forward again.
        if (watching) return
        watching = true
        val now = clock()
        // Re-baselining means time spent away never counts as silence. loadedAt is restarted too,
        // so an expected return is timed from now.
        if (armed) {
            firstAlive = now
            lastAlive = now
        }
        loadedAt = now
    }

    fun isWatching(): Boolean = watching

    /**
     * A document started loading. The machine disarms until the next heartbeat; [afterLoss] makes
     * the silence until then count towards a loss.
     */
    fun documentStarted(afterLoss: Boolean = false) {
        showing = true
        armed = false
        lost = false
        loadedAt = clock()
        firstAlive = 0L
        lastAlive = 0L
        // An expected return carries over across document starts until a heartbeat, stopped, or
        // reset clears it.
        expectReturn = afterLoss || expectReturn
    }

    fun stopped() {
        showing = false
        armed = false
        lost = false
        // The consecutive count survives this call; only reset clears it.
        expectReturn = false
    }

    /** Forget the consecutive losses and any expected return. */
    fun reset() {
        consecutive = 0
        expectReturn = false
    }

    /** A heartbeat from the content. Arms the machine on the first one. */
    fun alive() {
        val now = clock()
        if (!armed) {
            armed = true
            firstAlive = now
        }
        lastAlive = now
        // A real heartbeat answers any outstanding expected return.
        expectReturn = false
        // Two minutes of watched stability forgive the lapses that came before it.
        if (watching && consecutive > 0 && now - firstAlive >= STABLE_MS) consecutive = 0
    }

    fun isArmed(): Boolean = armed

    fun status(): Status {
        if (!showing) return Status.NO_PRESENTATION
        if (lost) return Status.LOST
        // While the content is away, it reports OK unless a loss was already declared.
        if (!watching) return Status.OK
        val silent = silentMs() ?: return Status.OK
        return if (silent >= LATE_MS) Status.LATE else Status.OK
    }

    /**
     * Armed silence is measured from the last heartbeat; before arming, only an expected return
     * is measured, from the document start.
     */
    private fun silentMs(): Long? =
        when {
            // Returns null when the machine is unarmed with no expected return, so that content is
            // never judged.
            armed -> clock() - lastAlive
            expectReturn -> clock() - loadedAt
            else -> null
        }

    /**
     * One poll: past the threshold for the current arming, the content is lost, unless a visitor
     * session is active, the silence is under [DEAD_MS] and the renderer is still answering.
     */
    fun check(visitorSessionActive: Boolean, rendererSilentMs: Long): Verdict {
        // After a loss, no further verdict is given until documentStarted clears it.
        if (!showing || lost || !watching) return Verdict.Fine
        val silent = silentMs() ?: return Verdict.Fine
        // Armed content is lost after 15 s of silence. Unarmed content with an expected return is
        // lost after 60 s.
        val threshold = if (armed) LOST_MS else RETURN_MS
        if (silent < threshold) return Verdict.Fine
        // Example: in a visitor session, 30 s of silence with the renderer silent 2 s stays Fine.
        // At 60 s of silence the content is lost either way.
        if (visitorSessionActive && silent < DEAD_MS) {
            if (rendererSilentMs < DEAD_RENDERER_MS) return Verdict.Fine
        }

        lost = true
        consecutive += 1
        // The delay index is min(consecutive, 6) - 1. The 1st loss waits 0, the 3rd waits 30 s,
        // and the 7th and later wait 300 s.
        return Verdict.Lost(
            silentMs = silent,
            delayMs = BACKOFF_MS[min(consecutive, BACKOFF_MS.size) - 1],
            consecutive = consecutive,
            duringVisitorSession = visitorSessionActive,
            rendererAnswering = rendererSilentMs < DEAD_RENDERER_MS,
            neverArmed = !armed,
        )
    }

    /** The renderer stopped answering while armed content was showing: lost right away. */
    fun rendererUnresponsive(visitorSessionActive: Boolean, rendererSilentMs: Long): Verdict {
        // This does not look at watching, so it can fire while the content is away. Unarmed
        // content is never lost here.
        if (!showing || lost || !armed) return Verdict.Fine
        lost = true
        consecutive += 1
        return Verdict.Lost(
            silentMs = clock() - lastAlive,
            delayMs = BACKOFF_MS[min(consecutive, BACKOFF_MS.size) - 1],
            consecutive = consecutive,
            duringVisitorSession = visitorSessionActive,
            rendererAnswering = false,
            neverArmed = false,
        )
    }
}
