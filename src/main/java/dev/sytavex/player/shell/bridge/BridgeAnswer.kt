package dev.sytavex.player.shell.bridge

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

// What a method answered with: a result, or a typed error.
sealed class BridgeAnswer {
    /**
     * A method that has no value to return answers JsonNull.
     */
    data class Result(val value: JsonElement = JsonNull) : BridgeAnswer()
    data class Error(val code: BridgeError, val message: String) : BridgeAnswer()
}
