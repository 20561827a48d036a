package dev.sytavex.player.shell.pkg

/** Raised by the slot store when it refuses an operation; carries the reasons. */
class SlotRefusal(val problems: List<String>) : Exception(problems.joinToString("; ")) {
  /**
   * Single-reason form; the message joins all reasons with "; ".
   */
  constructor(problem: String) : this(listOf(problem))
}
