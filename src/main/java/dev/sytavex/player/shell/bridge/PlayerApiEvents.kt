package dev.sytavex.player.shell.bridge

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Shell-to-package events. The wire is the v1 envelope
 * `{"v":1,"event":name,"data":obj}`.
 */
object PlayerApiEvents {
    const val CONTEXT_CHANGE = "context.change"

    const val UPDATE_PENDING = "lifecycle.updatePending"

    const val SUSPEND = "lifecycle.suspend"

    const val RESUME = "lifecycle.resume"

    const val NETWORK_CHANGE = "network.change"

    /** Every event name. */
    val ALL = listOf(CONTEXT_CHANGE, UPDATE_PENDING, SUSPEND, RESUME, NETWORK_CHANGE)

    /** Builds the v1 envelope for [event] carrying [data]. */
    fun message(event: String, data: JsonObject): String = buildString {
        append("{\"v\":1,\"event\":")
        // JsonPrimitive quotes and escapes the name, so any event string yields valid JSON.
        append(JsonPrimitive(event).toString())
        append(",\"data\":")
        // The data object is written as its own JSON text, unchanged.
        append(data.toString())
        append('}')
    }
}
