package dev.sytavex.player.shell.analytics

/**
 * One captured exception: its kind and message, with an optional name,
 * stack, source and line.
 */
class ExceptionInput(
    val kind: String,
    val message: String,
    val name: String? = null,
    val stack: String? = null,
    val source: String? = null,
    val line: Int? = null,
)
