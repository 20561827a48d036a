package dev.sytavex.player.shell.bridge

import kotlinx.serialization.json.JsonObject

// One analytics event, with optional properties.
data class AnalyticsEvent(val kind: String, val name: String, val properties: JsonObject?)
