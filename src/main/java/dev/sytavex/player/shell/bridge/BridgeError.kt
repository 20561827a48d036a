package dev.sytavex.player.shell.bridge

// The error codes sent over the wire.
enum class BridgeError(val wire: String) {
    // The method is not offered by this Player.
    NOT_SUPPORTED("not-supported"),
    // The method is offered but not granted to this Presentation.
    NOT_GRANTED("not-granted"),
    /**
     * Wire strings are also refusal reasons in Counters, so renaming one splits its count.
     */
    INVALID_PARAMS("invalid-params"),
    RATE_LIMITED("rate-limited"),
    // The method failed or is not available right now.
    UNAVAILABLE("unavailable"),
}
