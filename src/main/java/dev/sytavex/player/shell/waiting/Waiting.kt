package dev.sytavex.player.shell.waiting

import dev.sytavex.player.shell.runtime.FenceRule

/**
 * The single waiting model: every moment the shell is not rendering
 * content resolves to exactly one [State].
 */
object Waiting {
    /** The state holding playback back, or null when nothing holds. */
    fun holding(
        filterReady: Boolean,
        fence: FenceRule.Verdict,
        needsConsent: Boolean,
    ): State? = when {
        // This check comes first, so a filter that is not ready outranks every fence verdict.
        !filterReady -> State.FILTER_DOWN
        fence == FenceRule.Verdict.HOLD_ABSENT -> State.GUARD_MISSING
        fence == FenceRule.Verdict.HOLD_UNTRUSTED -> State.GUARD_WRONG
        // Only HOLD_DOWN splits on consent. Any verdict not listed here means nothing holds.
        fence == FenceRule.Verdict.HOLD_DOWN ->
            if (needsConsent) State.GUARD_NEEDS_OK else State.GUARD_STARTING
        else -> null
    }

    /**
     * holding() never yields NO_CONTENT or CONTENT_HELD. NO_CONTENT is the only state without a
     * code.
     */
    enum class State(val code: String?, val fault: Boolean) {
        FILTER_DOWN("F60", true),
        GUARD_MISSING("F61", false),
        GUARD_WRONG("F62", true),
        GUARD_NEEDS_OK("F63", false),
        GUARD_STARTING("F64", false),
        NO_CONTENT(null, false),
        CONTENT_HELD("P70", true),
    }

    /** The action a tap on the waiting state performs. */
    enum class Tap { NONE, OPEN_GUARD, OPEN_CONNECT }

    /** Resolve a state's tap from local capabilities. The rule: the state
     *  offers its action ONLY when the action exists. */
    fun tap(
        state: State,
        lockTask: Boolean,
        guardInstalled: Boolean,
        connectInstalled: Boolean,
    ): Tap = when {
        // Lock task mode suppresses every action, whatever the state.
        lockTask -> Tap.NONE
        // GUARD_MISSING and GUARD_WRONG offer no tap even when the guard is installed.
        state == State.GUARD_NEEDS_OK || state == State.GUARD_STARTING ->
            if (guardInstalled) Tap.OPEN_GUARD else Tap.NONE
        state == State.NO_CONTENT ->
            if (connectInstalled) Tap.OPEN_CONNECT else Tap.NONE
        else -> Tap.NONE
    }
}
