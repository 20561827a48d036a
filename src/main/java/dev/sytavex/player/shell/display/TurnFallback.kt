package dev.sytavex.player.shell.display

/**
 * Falls back from the activity-orientation mechanism to view rotation when
 * the orientation request is not honoured, and returns to it, at most
 * [MAX_RETURNS] times, once the display is seen standing as turned.
 */
class TurnFallback(
    private val turn: Turn,
    val configured: String,
    /** The budget of returns, which may be shared between instances. */
    private val returns: Returns = Returns(),
) {
    /** The mechanism in effect, which falling back may have replaced. */
    val effective get() = if (fellBack) TurnMechanism.VIEW_ROTATION else configured

    /** Whether there is a turn carried by the Activity's orientation. */
    val applies = turn != Turn.NONE && configured == TurnMechanism.ACTIVITY_ORIENTATION

    /** Whether the fallback is in effect, and why. */
    var fellBack = false; private set
    var reason: String? = null; private set

    /** Whether a return is still possible. */
    val mayReturn get() = fellBack && returns.taken < MAX_RETURNS

    /** Falls back the first time the orientation request is not honoured. */
    fun answered(verdict: OrientationRequest.Verdict): Step {
        // Falls back at most once until a return. Verdicts arriving while fallen back are ignored.
        if (!applies || fellBack) return Step.NOTHING
        return if (verdict is OrientationRequest.Verdict.NotHonoured) {
            fellBack = true
            reason = verdict.reason
            Step.FALL_BACK
        } else Step.NOTHING
    }

    /** Returns once a settled reading stands as turned and the budget allows it. */
    fun looked(reading: OrientationRequest.Reading, settled: Boolean): Step {
        // Only a settled reading that stands as turned can end the fallback.
        if (!fellBack || !settled || !reading.stands(turn)) return Step.NOTHING
        // Once the shared budget is spent, the fallback stays until Returns.settingsChanged resets
        // it.
        return if (returns.take()) {
            fellBack = false
            reason = null
            Step.RETURN
        } else Step.NOTHING
    }

    enum class Step { NOTHING, FALL_BACK, RETURN }

    /** Counts returns taken, up to [MAX_RETURNS]; reset when settings change. */
    class Returns {
        /**
         * The getter is synchronized so mayReturn sees returns taken on other threads.
         */
        @get:Synchronized var taken = 0; private set
        /**
         * The right side increments and is always true. The result is therefore true only while
         * below MAX_RETURNS.
         */
        @Synchronized fun take() = taken < MAX_RETURNS && ++taken == taken
        @Synchronized fun settingsChanged() { taken = 0 }
    }

    companion object {
        const val MAX_RETURNS = 2
    }
}
