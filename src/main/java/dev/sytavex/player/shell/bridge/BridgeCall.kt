/*
 * Carries one call that passed the gate; Bridge dispatches it by method name.
 */
package dev.sytavex.player.shell.bridge

import kotlinx.serialization.json.JsonObject

/**
 * Bridge puts id into each reply it builds for this call.
 */
data class BridgeCall(val id: Long, val method: String, val params: JsonObject)
