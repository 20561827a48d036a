package dev.sytavex.player.shell.capture

// Why a frame grab did not happen.
class CaptureUnavailable(message: String) : Exception(message)
