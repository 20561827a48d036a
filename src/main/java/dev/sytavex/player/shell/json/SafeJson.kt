package dev.sytavex.player.shell.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.abs

/**
 * Strict JSON parsing for the trust boundary.
 *
 * This wrapper is the one place raw wire text becomes an element. It also
 * guards against hostile nesting that would otherwise reach a stack-depth
 * failure; memory exhaustion remains outside this guard.
 */
public object SafeJson {
    /** Maximum nesting of arrays/objects the broker will parse. */
    public const val DEFAULT_MAX_DEPTH: Int = 32

    /** A parse outcome. [Bad] carries a human-readable cause. */
    public sealed class Result {
        public data class Ok(
            val element: JsonElement,
        ) : Result()

        public data class Bad(
            val reason: String,
        ) : Result()
    }

    /**
     * Parse JSON, or return [Result.Bad]. Never throws for bad input.
     */
    public fun parse(
        text: String,
        maxDepth: Int = DEFAULT_MAX_DEPTH,
    ): Result {
        // Depth is checked before parsing, so deeply nested input never reaches the recursive
        // parser. With maxDepth 32, 33 openers in a row fail, while brackets inside string
        // literals are not counted.
        if (!withinDepth(text, maxDepth)) return Result.Bad("nested more than $maxDepth levels deep")
        return try {
            Result.Ok(Json.Default.parseToJsonElement(text))
        } catch (e: Exception) {
            // The message is cut to 200 chars, so a reason built from huge input stays bounded.
            Result.Bad("not valid JSON: ${e.message?.take(200)}")
        } catch (e: StackOverflowError) {
            // StackOverflowError is an Error, not an Exception, so it needs its own catch. It can
            // only be reached when maxDepth is raised high enough to pass the guard.
            Result.Bad("nested too deep")
        }
    }

    /**
     * Cheap guard: scan for `[`/`{` nesting depth, ignoring anything inside
     * a string literal. Runs before the real parser so a deeply nested
     * payload can't reach the stack-depth danger zone.
     */
    public fun withinDepth(
        text: String,
        maxDepth: Int,
    ): Boolean {
        var depth = 0
        var inString = false
        var escaped = false
        for (ch in text) {
            if (inString) {
                when {
                    // The character after a backslash is skipped, so in "a\"[" the escaped quote
                    // does not end the string and the '[' is not counted.
                    escaped -> {
                        escaped = false
                    }

                    ch == '\\' -> {
                        escaped = true
                    }

                    ch == '"' -> {
                        inString = false
                    }
                }
                continue
            }
            when (ch) {
                '"' -> {
                    inString = true
                }

                '[', '{' -> {
                    depth++
                    if (depth > maxDepth) return false
                }

                ']', '}' -> {
                    // Unmatched closers never drive depth below zero, so a leading "]]]" cannot
                    // bank room for extra openers later.
                    if (depth > 0) depth--
                }
            }
        }
        // Only depth is judged here. Unbalanced or otherwise malformed text passes and is rejected
        // by the parser.
        return true
    }

    private val NUMBER = Regex("""^-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?$""")

    /**
     * Audit an already-parsed element: every non-string, non-boolean token
     * must be a finite number in strict JSON number grammar. [parse] does
     * not do this; call this afterwards when the caller needs the stricter
     * profile.
     */
    public fun strict(element: JsonElement): Boolean = when (element) {
        is JsonNull -> true
        is JsonObject -> element.values.all(::strict)
        is JsonArray -> element.all(::strict)
        is JsonPrimitive ->
            // Strings and booleans pass; only a numeric token is held to the strict number grammar.
            if (element.isString || element.content == "true" || element.content == "false") {
                true
            } else {
                // "1e400" fits the grammar but becomes Infinity as a Double, so it fails the
                // bound. "01", "1." and "+1" fail the grammar itself.
                NUMBER.matches(element.content) && (element.content.toDoubleOrNull()?.let { abs(it) <= Double.MAX_VALUE } == true)
            }

        // A bare token that is still not a JSON number —
        // hex, NaN, Infinity — fails the check above and is rejected.
    }
}
