package dev.sytavex.player.shell.bridge

/**
 * What the gate decided: the call was accepted, or refused with a reason and an optional reply.
 */
sealed class GateResult {
    /** Passed every shape check. Still not authorized for anything — see `BridgeGate`. */
    data class Accepted(val call: BridgeCall) : GateResult()
    /**
     * A null reply means refuse silently; otherwise it is a serialized error to send back.
     */
    data class Refused(val reason: String, val reply: String?) : GateResult()
}
