/*
 * Checks the JSON parameters of a player API call against a per-method schema and returns the
 * first fault found as a message, or null when there is none. `problem` looks up the method in
 * `METHODS`, refuses keys the schema does not declare, and checks each declared field by kind:
 * text length, object size, and reserved keys at any depth. For the two analytics methods it then
 * hands the name and properties to `analyticsProblem`. That method checks name prefixes, control
 * characters and top-level property names, then calls `shapeProblem` to bound nesting depth and
 * property-name length.
 */
package dev.sytavex.player.shell.bridge

import dev.sytavex.player.shell.json.SafeJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Every parameter the player API accepts, for every method.
 *
 * A parameter this table does not declare is refused, not ignored.
 */
object PlayerApiParams {

    /**
     * A `Text` field must be a JSON string of 1 to `max` characters, and an `Object` field must be
     * a JSON object.
     */
    sealed class Field(val required: Boolean) {
        class Object(required: Boolean) : Field(required)
        class Text(required: Boolean, val max: Int) : Field(required)
    }

    const val NAME_CHARS = 200
    /**
     * Measured in characters of the object's serialized JSON, not in bytes.
     */
    const val OBJECT_CHARS = 32_768
    const val ANALYTICS_PROPERTIES = 64
    /**
     * The properties object itself counts as depth 1, so the sixth level of nested containers is
     * refused.
     */
    const val ANALYTICS_DEPTH = 5
    const val ANALYTICS_PROPERTY_NAME_CHARS = 100
    const val FAULT_MESSAGE_CHARS = 1024
    const val FAULT_STACK_CHARS = 8192
    const val SELECTOR_CHARS = 1024

    /**
     * Every optional object parameter shares this one instance, since a `Field` holds nothing per
     * call.
     */
    private val optObj = Field.Object(required = false)
    private fun str(max: Int) = Field.Text(required = true, max)
    private fun optStr(max: Int) = Field.Text(required = false, max)

    /** method -> its parameters. */
    val METHODS: Map<String, Map<String, Field>> = linkedMapOf(
        "context.get"                 to emptyMap(),
        "device.info"                 to emptyMap(),
        "lifecycle.ready"             to emptyMap(),
        "lifecycle.alive"             to emptyMap(),
        "lifecycle.visitorSession.begin" to emptyMap(),
        "lifecycle.visitorSession.end"   to emptyMap(),
        "analytics.capture"           to linkedMapOf("event" to str(NAME_CHARS), "properties" to optObj),
        "analytics.screen"            to linkedMapOf("name" to str(NAME_CHARS), "properties" to optObj),
        "faults.report"               to linkedMapOf(
            "message" to str(FAULT_MESSAGE_CHARS),
            "name" to optStr(NAME_CHARS),
            "stack" to optStr(FAULT_STACK_CHARS),
            "context" to optObj,
        ),
        "privacy.mask"                to linkedMapOf("selector" to str(SELECTOR_CHARS)),
        "privacy.pauseCapture"        to linkedMapOf("reason" to str(NAME_CHARS)),
        "privacy.resumeCapture"       to emptyMap(),
        "network.status"              to emptyMap(),
    )

    /**
     * The property names a Presentation may not send.
     *
     * They are looked for as a key anywhere in the value, at any depth.
     */
    val RESERVED_KEYS: Set<String> = setOf("__proto__", "constructor", "prototype")

    /**
     * These are matched against lowercased names, so "USHER_x" is caught by "usher_".
     */
    val ANALYTICS_RESERVED_PREFIXES = listOf("$", "usher_")
    /**
     * These are matched against lowercased top-level property keys only, so "Token" is refused but
     * a nested "token" is not.
     */
    val ANALYTICS_RESERVED_NAMES = setOf(
        "distinct_id", "token", "api_key", "uuid", "timestamp", "groups",
    )

    /**
     * Searches depth first, testing each key before descending into its value, and returns the
     * first reserved key met in iteration order.
     */
    private fun reservedKeyIn(value: JsonElement): String? {
        when (value) {
            is JsonObject -> {
                for ((key, child) in value) {
                    if (key in RESERVED_KEYS) return key
                    reservedKeyIn(child)?.let { return it }
                }
            }
            is JsonArray -> for (child in value) reservedKeyIn(child)?.let { return it }
            else -> {}
        }
        return null
    }

    /**
     * What is wrong with these parameters - or `null` when nothing is.
     *
     * The message is what goes back to the Presentation, so it names the fault without echoing the
     * value.
     */
    fun problem(method: String, params: JsonObject): String? {
        val schema = METHODS[method] ?: return "$method is not a method"

        // The first undeclared key in the order sent is reported, cut to 64 characters so the
        // message stays bounded.
        params.keys.firstOrNull { it !in schema }?.let {
            return "$method has no parameter '${it.take(64)}'"
        }

        for ((name, field) in schema) {
            val given = params[name]
            // Only an absent key reaches this branch. An explicit JSON null is present, so it
            // fails the type checks below even for an optional field.
            if (given == null) {
                if (field.required) return "$method needs '$name'"
                continue
            }
            when (field) {
                is Field.Text -> {
                    // Numbers and booleans are primitives whose `isString` is false, so they yield
                    // null here. For example, {"event": 5} gets "'event' must be a non-empty
                    // string".
                    val s = (given as? JsonPrimitive)?.takeIf { it.isString }?.content
                    if (s.isNullOrEmpty()) return "'$name' must be a non-empty string"
                    if (s.length > field.max) return "'$name' is longer than ${field.max} characters"
                }
                is Field.Object -> {
                    if (given !is JsonObject) return "'$name' must be an object"
                    // The schema caps the shape, not the size, so the serialized size is capped here.
                    val size = given.toString().length
                    if (size > OBJECT_CHARS) return "'$name' is larger than $OBJECT_CHARS characters of JSON"
                    // This runs after the size cap, so the recursive scan only walks objects of
                    // bounded size.
                    reservedKeyIn(given)?.let {
                        return "'$name' has a property named '$it', which is not accepted"
                    }
                }
            }
        }

        // By here the loop has shown that "event" is present and a string, so the cast holds. An
        // absent "properties" gives null.
        if (method == "analytics.capture") {
            return analyticsProblem(
                (params["event"] as JsonPrimitive).content,
                params["properties"] as? JsonObject,
            )
        }
        if (method == "analytics.screen") {
            return analyticsProblem(
                (params["name"] as JsonPrimitive).content,
                params["properties"] as? JsonObject,
            )
        }
        return null
    }

    /**
     * What is wrong with an event before it is handed on - or `null` when nothing is.
     */
    fun analyticsProblem(name: String, properties: JsonObject?): String? {
        // Only the prefix test uses the lowercased form. The control-character test below reads
        // the name as sent.
        val lowered = name.lowercase()
        ANALYTICS_RESERVED_PREFIXES.firstOrNull { lowered.startsWith(it) }?.let {
            return "a name that begins with '$it' belongs to the Player"
        }
        // Refuses codes below 0x20 and DEL (0x7F). For example, "a\tb" is refused.
        name.firstOrNull { it.code < 0x20 || it.code == 0x7F }?.let {
            return "a name cannot hold control characters"
        }
        if (properties == null) return null
        // Counts top-level keys only, so nested properties do not count toward the 64.
        if (properties.size > ANALYTICS_PROPERTIES) {
            return "an event has at most $ANALYTICS_PROPERTIES properties"
        }
        for (key in properties.keys) {
            val k = key.lowercase()
            ANALYTICS_RESERVED_PREFIXES.firstOrNull { k.startsWith(it) }?.let {
                return "a property name that begins with '$it' belongs to the Player"
            }
            if (k in ANALYTICS_RESERVED_NAMES) {
                return "'${key.take(64)}' is set by the Player"
            }
        }
        // Start at depth 1 for the properties object. For example,
        // {"a":{"b":{"c":{"d":{"e":{}}}}}} reaches depth 6 at the value of "e" and is refused.
        shapeProblem(properties, depth = 1)?.let { return it }
        return null
    }

    private fun shapeProblem(value: JsonElement, depth: Int): String? {
        when (value) {
            is JsonObject, is JsonArray -> {
                // Depth is checked only for containers and before their children are visited, so a
                // primitive leaf at depth 6 passes this test.
                if (depth > ANALYTICS_DEPTH) return "properties are nested more than $ANALYTICS_DEPTH deep"
                when (value) {
                    is JsonArray -> for (child in value) shapeProblem(child, depth + 1)?.let { return it }
                    is JsonObject -> for ((key, child) in value) {
                        // This length rule applies to keys at every level, including the top-level
                        // keys already checked for reserved names.
                        if (key.isEmpty() || key.length > ANALYTICS_PROPERTY_NAME_CHARS) {
                            return "a property name has 1 to $ANALYTICS_PROPERTY_NAME_CHARS characters"
                        }
                        shapeProblem(child, depth + 1)?.let { return it }
                    }
                    else -> {}
                }
            }
            else -> if (!SafeJson.strict(value)) return "a property's value is not JSON"
        }
        return null
    }
}
