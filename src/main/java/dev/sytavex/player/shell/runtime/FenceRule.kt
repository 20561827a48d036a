package dev.sytavex.player.shell.runtime

import java.net.InetAddress

/**
 * The Fence as a decision: everything that can hold the Presentation down is
 * passed in, so the rule has no Android in it.
 */
object FenceRule {

  enum class Presence(val word: String) {
    /** Not installed. */
    ABSENT("absent"),
    /** Installed, but not signed with the Player's key. */
    UNTRUSTED("untrusted"),
    /** Installed and signed with the Player's key. */
    INSTALLED("installed"),
  }

  const val AUDIT_ITEM = "fence"

  fun presence(installed: Boolean, signedWithThePlayersKey: Boolean): Presence = when {
    !installed -> Presence.ABSENT
    !signedWithThePlayersKey -> Presence.UNTRUSTED
    else -> Presence.INSTALLED
  }

  /**
   * Why the Shell's route does not go through the tunnel, or null when it does.
   * An IPv4 route is required; no IPv6 route is accepted.
   */
  fun routeProblem(v4: RouteProbe.Answer, v6: RouteProbe.Answer, tunnelV4: InetAddress, tunnelV6: InetAddress): String? {
    fun via(a: RouteProbe.Answer, tunnel: InetAddress, noRoute: String?): String? = when (a) {
      is RouteProbe.Answer.Unknown -> "the Shell could not read its route (${a.why})"
      is RouteProbe.Answer.NoRoute -> noRoute
      is RouteProbe.Answer.Route -> when {
        // Judged by source address alone: any route whose source is not the tunnel address fails.
        a.source != tunnel -> "the Shell's route is not the tunnel"
        else -> null
      }
    }
    // IPv4 is checked first and must exist. A missing IPv6 route passes, but an IPv6 route must
    // also leave from the tunnel address.
    return via(v4, tunnelV4, "the Shell has no route") ?: via(v6, tunnelV6, null)
  }

  /**
   * Whether anything may be presented. [mustHave] only matters when no Fence
   * has been seen; once one has ([seenInstalled]), its absence holds loading.
   */
  fun decide(mustHave: Boolean, presence: Presence, seenInstalled: Boolean, tunnelUp: Boolean): Verdict = when (presence) {
    // Holds regardless of mustHave or the latch.
    Presence.UNTRUSTED -> Verdict.HOLD_UNTRUSTED
    Presence.INSTALLED -> if (tunnelUp) Verdict.FENCED else Verdict.HOLD_DOWN
    Presence.ABSENT -> when {
      // Checked before mustHave: once the Fence has been seen, removing it gives HOLD_DOWN, never
      // UNFENCED.
      seenInstalled -> Verdict.HOLD_DOWN
      mustHave -> Verdict.HOLD_ABSENT
      else -> Verdict.UNFENCED
    }
  }

  enum class Verdict(val presents: Boolean) {
    /** The tunnel is up and is the only route. */
    FENCED(true),
    /** No Fence, and this build loads without one. */
    UNFENCED(true),

    /**
     * No Fence has been seen, and this build requires one.
     */
    HOLD_ABSENT(false),

    /** An app with the Fence's name is not signed with the Player's key. */
    HOLD_UNTRUSTED(false),

    /**
     * The Fence is installed but its tunnel is not up, or it was removed after being seen.
     */
    HOLD_DOWN(false);
  }

  /** Whether the only unsafe item is the Fence and its tunnel is down. */
  fun wentWhileLoading(unsafe: List<String>, verdict: Verdict): Boolean =
    unsafe == listOf(AUDIT_ITEM) && verdict == Verdict.HOLD_DOWN
}
