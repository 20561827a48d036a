package dev.sytavex.player.shell.analytics

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * What becomes a request, as data rather than effect.
 *
 * Everything here is a function of its arguments, so the whole of it is
 * testable without a network.
 */
object AnalyticsPayload {
    /** The path ordinary events and exceptions are sent to. */
    const val EVENTS_PATH: String = "/batch/"

    /** The path recording pieces are sent to; their body is built differently. */
    const val REPLAY_PATH: String = "/s/"

    /**
     * Caps on the lengths of what an exception or fault carries, and on the number of context
     * properties copied into an event.
     */
    const val NAME_CHARS: Int = 200
    const val MESSAGE_CHARS: Int = 1_024
    const val SOURCE_CHARS: Int = 300
    const val STACK_CHARS: Int = 8_192
    const val CONTEXT_PROPERTIES: Int = 64

    @Suppress("SpellCheckingInspection")
    private val TIME: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /** The moment as a UTC timestamp with milliseconds. */
    fun time(atMillis: Long): String = TIME.format(Instant.ofEpochMilli(atMillis))

    /**
     * Everything that names where the event came from. Only primitive context values are copied,
     * at most CONTEXT_PROPERTIES of them.
     */
    fun stampProperties(
        settings: AnalyticsSettings,
        stamp: Stamp,
        visitor: Visitor?,
    ): Map<String, JsonElement> =
        buildMap<String, JsonElement> {
            // Only copied values count toward the cap, so skipped non-primitives and nulls don't
            // use it up. Which ones survive past the cap depends on the map's iteration order.
            var copied = 0
            for ((key, value) in (stamp.context ?: emptyMap()).entries) {
                if (copied >= CONTEXT_PROPERTIES) break
                if (value is JsonPrimitive && value !is JsonNull) {
                    put("usher_context_$key", value)
                    copied++
                }
            }
            // Keys put after this point replace any same-named context key. Context keys carry a
            // prefix, so in practice they can't collide.
            put("\$groups", buildJsonObject { put("screen", settings.screenId); put("site", settings.siteId) })
            // A person profile is asked for only when there is a visitor.
            put("\$process_person_profile", JsonPrimitive(visitor != null))
            put("\$geoip_disable", JsonPrimitive(true))
            put("\$lib", JsonPrimitive(LIBRARY_NAME))
            put("\$lib_version", JsonPrimitive(stamp.playerVersion))
            if (visitor != null) {
                put("\$session_id", JsonPrimitive(visitor.sessionId))
                put("\$window_id", JsonPrimitive(visitor.windowId))
            }
            put("usher_organization", JsonPrimitive(settings.organizationId))
            put("usher_site", JsonPrimitive(settings.siteId))
            put("usher_screen", JsonPrimitive(settings.screenId))
            put("usher_platform", JsonPrimitive(stamp.platform))
            put("usher_player_version", JsonPrimitive(stamp.playerVersion))
            stamp.packageId?.let { put("usher_package", JsonPrimitive(it)) }
            stamp.packageVersion?.let { put("usher_package_version", JsonPrimitive(it)) }
            put("usher_visitor_session", JsonPrimitive(visitor != null))
        }

    fun event(
        settings: AnalyticsSettings,
        stamp: Stamp,
        event: String,
        properties: Map<String, JsonElement>?,
        atMillis: Long,
        uuid: String,
        visitor: Visitor?,
    ): JsonObject =
        buildJsonObject {
            put("event", event)
            // With no visitor, every event from this screen shares the screen id as its distinct
            // id.
            put("distinct_id", visitor?.distinctId ?: settings.screenId)
            put("timestamp", time(atMillis))
            put("uuid", uuid)
            val merged = buildMap {
                // Stamp properties go in last, so they replace caller properties with the same
                // key.
                if (properties != null) putAll(properties)
                putAll(stampProperties(settings, stamp, visitor))
            }
            put("properties", JsonObject(merged))
        }

    /** A screen view as the receiver's screen event, named by the given name. */
    fun screen(
        name: String,
        properties: JsonObject?,
    ): Pair<String, Map<String, JsonElement>> {
        val merged = buildMap {
            if (properties != null) putAll(properties)
            // Put after the caller's properties, so this name always wins over a $screen_name
            // among them.
            put("\$screen_name", JsonPrimitive(name))
        }
        return "\$screen" to merged
    }

    /**
     * The shape the receiver groups errors by: one type, one message, and at most one frame,
     * pointing at the script's source.
     */
    fun exception(
        input: ExceptionInput,
        faultId: String,
    ): Pair<String, Map<String, JsonElement>> {
        val exception = buildJsonObject {
            // An explicit name wins. Otherwise the kind picks the type, which is then capped at
            // NAME_CHARS.
            put("type", (input.name ?: if (input.kind == "script-error") "UncaughtError" else "Error").take(NAME_CHARS))
            put("value", input.message.take(MESSAGE_CHARS))
            put(
                "mechanism",
                buildJsonObject {
                    // A script error is one the package let through uncaught.
                    put("handled", input.kind != "script-error")
                    put("synthetic", false)
                },
            )
            // A frame is added only when a source is known. The line number is optional within it.
            if (input.source != null) {
                put(
                    "stacktrace",
                    buildJsonObject {
                        put("type", "raw")
                        put(
                            "frames",
                            buildJsonArray {
                                add(
                                    buildJsonObject {
                                        put("platform", "web:javascript")
                                        put("filename", input.source.take(SOURCE_CHARS))
                                        put("in_app", true)
                                        input.line?.let { put("lineno", it) }
                                    },
                                )
                            },
                        )
                    },
                )
            }
        }
        val properties = buildMap<String, JsonElement> {
            put("\$exception_list", JsonArray(listOf(exception)))
            put("\$exception_level", JsonPrimitive("error"))
            put("usher_fault_kind", JsonPrimitive(input.kind))
            put("usher_fault_id", JsonPrimitive(faultId))
            // The full stack travels separately from the single frame, capped at STACK_CHARS.
            input.stack?.let { put("usher_fault_stack", JsonPrimitive(it.take(STACK_CHARS))) }
        }
        return "\$exception" to properties
    }

    /** A plain fault event carrying the kind, the id and, if any, the message. */
    fun fault(
        faultId: String,
        kind: String,
        message: String?,
    ): Pair<String, Map<String, JsonElement>> {
        val properties = buildMap {
            put("usher_fault_kind", JsonPrimitive(kind))
            put("usher_fault_id", JsonPrimitive(faultId))
            message?.let { put("usher_fault_message", JsonPrimitive(it.take(MESSAGE_CHARS))) }
        }
        return FAULT_EVENT to properties
    }

    /** One recording piece as a snapshot event, with the visitor's ids. */
    fun snapshot(
        stamp: Stamp,
        visitor: Visitor,
        events: JsonArray,
        atMillis: Long,
        uuid: String,
    ): JsonObject =
        buildJsonObject {
            put("event", "\$snapshot")
            put("distinct_id", visitor.distinctId)
            put("timestamp", time(atMillis))
            put("uuid", uuid)
            put(
                "properties",
                buildJsonObject {
                    put("\$snapshot_data", events)
                    put("\$snapshot_source", "web")
                    put("\$session_id", visitor.sessionId)
                    put("\$window_id", visitor.windowId)
                    put("\$lib", LIBRARY_NAME)
                    put("\$lib_version", stamp.playerVersion)
                    put("\$geoip_disable", true)
                    put("distinct_id", visitor.distinctId)
                },
            )
        }

    /**
     * Recording pieces go to REPLAY_PATH as a bare array with the token spliced into each;
     * everything else goes as one batch.
     */
    fun uploadBody(
        settings: AnalyticsSettings,
        path: String,
        events: List<String>,
        sentAtMillis: Long,
    ): String =
        if (path == REPLAY_PATH) replayBody(settings, events) else batchBody(settings, events, sentAtMillis)

    /**
     * Built by substitution rather than by re-encoding: each piece is one JSON
     * object already in finished form, so its closing braces are replaced by the
     * token and put back. A piece that does not end that way is rejected.
     */
    fun replayBody(
        settings: AnalyticsSettings,
        pieces: List<String>,
    ): String {
        // JsonPrimitive quotes and escapes the key. The final "}}" restores the two braces cut
        // from each piece, closing properties and then the event, so the token lands inside
        // properties. For example, ...,"distinct_id":"d"}} becomes
        // ...,"distinct_id":"d","token":"k"}}.
        val tail = ",\"token\":${JsonPrimitive(settings.projectKey)}}}"
        // The capacity is a hint only. It leaves out the commas between pieces.
        return buildString(2 + pieces.sumOf { it.length + tail.length }) {
            append('[')
            for ((i, piece) in pieces.withIndex()) {
                // A piece that fails this check fails the whole body with
                // IllegalArgumentException, not just that piece.
                require(piece.endsWith("}}")) { "not a piece of recording as snapshot() builds it" }
                if (i > 0) append(',')
                // Copies the piece without its last two characters, the "}}" the tail puts back.
                append(piece, 0, piece.length - 2).append(tail)
            }
            append(']')
        }
    }

    /** The ordinary events and exceptions together in one request rather than one each. */
    fun batchBody(
        settings: AnalyticsSettings,
        events: List<String>,
        sentAtMillis: Long,
    ): String =
        buildString(128 + events.sumOf { it.length }) {
            // Events are appended as already-encoded JSON text. An empty list gives "batch":[].
            append("{\"api_key\":").append(JsonPrimitive(settings.projectKey).toString()).append(",\"batch\":[")
            for ((i, event) in events.withIndex()) {
                if (i > 0) append(',')
                append(event)
            }
            // sent_at is when the request goes out, apart from each event's own timestamp.
            append("],\"sent_at\":").append(JsonPrimitive(time(sentAtMillis)).toString()).append('}')
        }

    const val FAULT_EVENT: String = "usher_fault"
    const val LIBRARY_NAME: String = "sytavex-player"
}
