package dev.sytavex.player.shell.analytics

// The anonymous visitor's ids: a `distinctId`, a `sessionId` and a `windowId`.
class Visitor(
    val distinctId: String,
    val sessionId: String,
    val windowId: String,
)
