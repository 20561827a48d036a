package dev.sytavex.player.shell.analytics

import dev.sytavex.player.shell.bridge.BridgeGate
import dev.sytavex.player.shell.json.SafeJson
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The rules for messages the collector posts on [CHANNEL]: which inputs are
 * accepted, and which event properties are kept.
 */
object CollectorRules {
    /** The channel name the collector posts on. */
    const val CHANNEL = "__usherAnalytics"

    /** The protocol version a message must carry. */
    const val PROTOCOL_VERSION = 1L

    /** The longest message that may be read as an event. */
    const val EVENT_CHARS = 32_768

    /** The longest message accepted at all. */
    const val SNAPSHOT_CHARS = 2_097_152

    /** The deepest JSON nesting accepted in a message. */
    const val SNAPSHOT_DEPTH = 512

    /** The most events accepted inside one snapshot. */
    const val SNAPSHOT_EVENTS = 2000

    /** The highest event type accepted inside a snapshot. */
    const val SNAPSHOT_MAX_TYPE = 6L

    /** The event names accepted. */
    val EVENTS: Set<String> = setOf("\$pageview", "\$autocapture", "\$rageclick")

    /** How one property is kept. */
    private sealed class Kept {
        class Text(val max: Int) : Kept()
        class Url(val max: Int) : Kept()
        data object Number : Kept()
    }

    /** The properties that may be kept, each with its rule. */
    private val PROPERTIES: Map<String, Kept> = linkedMapOf(
        "\$event_type" to Kept.Text(32),
        "\$ce_version" to Kept.Number,
        "\$elements_chain" to Kept.Text(8192),
        "\$el_text" to Kept.Text(400),
        "\$current_url" to Kept.Url(2048),
        "\$host" to Kept.Text(255),
        "\$pathname" to Kept.Text(1024),
        "title" to Kept.Text(400),
        "\$viewport_height" to Kept.Number,
        "\$viewport_width" to Kept.Number,
        "\$screen_height" to Kept.Number,
        "\$screen_width" to Kept.Number,
        "\$pageview_id" to Kept.Text(64),
        "\$prev_pageview_id" to Kept.Text(64),
    )

    /** The names of the kept properties. */
    val PROPERTY_NAMES: Set<String> = PROPERTIES.keys

    const val MASKS = 64

    /** Whether a message is too long to be read as an event. */
    fun mustBeSnapshot(message: String): Boolean = message.length > EVENT_CHARS

    /** What one channel message was read as. */
    sealed class Input {
        /** An accepted event with only its kept properties. */
        class Event(val event: String, val properties: JsonObject) : Input()

        /** An accepted replay snapshot, tagged with its epoch. */
        class Snapshot(val epoch: Long, val events: JsonArray) : Input()

        /** A client's greeting. */
        data object Hello : Input()

        /** A refused message, and why. */
        class Refused(val reason: String) : Input()
    }

    /**
     * Reads one channel message. A message that fails any check is refused
     * whole - never filled from defaults or partially kept.
     */
    fun read(message: String?): Input {
        message ?: return Input.Refused("not-text")
        // The length limit is checked before parsing, so an oversized message is refused without
        // being parsed.
        if (message.length > SNAPSHOT_CHARS) return Input.Refused("too-long")

        val parsed = when (val result = SafeJson.parse(message, SNAPSHOT_DEPTH)) {
            is SafeJson.Result.Bad -> return Input.Refused("not-json")
            is SafeJson.Result.Ok -> result
        }
        if (!SafeJson.strict(parsed.element)) return Input.Refused("not-json")
        val root = parsed.element as? JsonObject
            ?: return Input.Refused("not-an-object")
        (root["v"] as? JsonPrimitive)
            ?.takeIf { !it.isString }?.longOrNull
            ?.takeIf { it == PROTOCOL_VERSION } ?: return Input.Refused("wrong-version")

        // A missing or non-string "t" falls through to unknown-type.
        val type = (root["t"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        return when (type) {
            "hello" -> Input.Hello
            "snapshot" -> {
                // The epoch must be a whole, non-negative number. For example, 3.5 or -1 is
                // refused.
                val epoch = root["epoch"].wholeNumber()
                    ?.takeIf { it >= 0 } ?: return Input.Refused("bad-snapshot")
                val events = root["events"] as? JsonArray
                    ?: return Input.Refused("bad-snapshot")
                // An empty array is refused, and so is one with 2001 or more events.
                if (events.isEmpty() || events.size > SNAPSHOT_EVENTS)
                    return Input.Refused("bad-snapshot")
                events.forEach { e ->
                    val event = e as? JsonObject ?: return Input.Refused("bad-snapshot")
                    // The type must be a whole number from 0 to 6. For example, 2.5 or 7 is
                    // refused.
                    val eventType = event["type"].wholeNumber()
                    if (eventType == null || eventType !in 0..SNAPSHOT_MAX_TYPE)
                        return Input.Refused("bad-snapshot")
                    // Every snapshot event needs a non-negative timestamp.
                    val timestamp = event["timestamp"].number()
                    if (timestamp == null || timestamp < 0) return Input.Refused("bad-snapshot")
                }
                Input.Snapshot(epoch, events)
            }
            "event" -> {
                // Only events are held to the shorter limit. A snapshot may run up to
                // SNAPSHOT_CHARS.
                if (message.length > EVENT_CHARS) return Input.Refused("too-long")
                val event = (root["event"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content
                    ?.takeIf { it in EVENTS } ?: return Input.Refused("unknown-event")
                val properties = root["properties"] as? JsonObject
                    ?: return Input.Refused("no-properties")
                // Unlisted properties are dropped without refusing the message. Properties with
                // nothing keepable yield an event with an empty object.
                Input.Event(event, kept(properties))
            }
            else -> Input.Refused("unknown-type")
        }
    }

    /**
     * The properties that may leave the device: only the listed names are
     * looked up, each kept by its rule; every other property is dropped.
     */
    fun kept(properties: JsonObject): JsonObject {
        val kept = linkedMapOf<String, JsonElement>()
        // Walking the rule table rather than the input bounds the work at the listed names, and
        // fixes the output order to the table's order.
        for ((name, rule) in PROPERTIES) {
            val value = properties[name] ?: continue
            val primitive = value as? JsonPrimitive ?: continue
            // JsonNull is itself a JsonPrimitive, so null is skipped here before any rule sees it.
            if (primitive is JsonNull) continue
            when (rule) {
                is Kept.Number ->
                    // Only a number crosses; a numeric string does not.
                    if (!primitive.isString && primitive.booleanOrNull == null &&
                        primitive.number() != null
                    ) kept[name] = primitive
                is Kept.Text ->
                    // Only a string crosses, cut to its length.
                    if (primitive.isString) kept[name] = JsonPrimitive(primitive.content.take(rule.max))
                is Kept.Url -> {
                    if (!primitive.isString) continue
                    // The query and fragment are dropped.
                    val full = primitive.content
                    val cut = full.indexOfFirst { it == '?' || it == '#' }
                    val stripped = if (cut >= 0) full.substring(0, cut) else full
                    kept[name] = JsonPrimitive(stripped.take(rule.max))
                }
            }
        }
        return JsonObject(kept)
    }

    /**
     * A literal too large for a double, such as 1e999, reads as infinite and is refused.
     */
    private fun JsonElement?.number(): Double? {
        val primitive = this as? JsonPrimitive ?: return null
        // Booleans and strings are not numbers. Everything else is tried.
        if (primitive.isString || primitive is JsonNull || primitive.booleanOrNull != null) return null
        // Only finite values count.
        return primitive.doubleOrNull?.takeIf { it.isFinite() }
    }

    // A whole number no larger than the largest exactly representable integer.
    private fun JsonElement?.wholeNumber(): Long? =
        number()?.takeIf { !it.isNaN() && it == floor(it) && abs(it) <= BridgeGate.MAX_SAFE_INTEGER }?.toLong()
}
