package dev.sytavex.player.shell.analytics

import kotlinx.serialization.json.JsonObject

/** What is stamped on what the engine sends: the Player's version and the package being shown. */
class Stamp(
    val playerVersion: String,
    val packageId: String?,
    val packageVersion: String?,
    val context: JsonObject?,
    val platform: String = "android",
)
