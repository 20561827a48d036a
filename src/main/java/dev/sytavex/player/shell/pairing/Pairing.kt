package dev.sytavex.player.shell.pairing

import dev.sytavex.player.shell.json.SafeJson
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A Pairing Code the device shows, with its expiry and a human label.
 */
data class Pairing(
    val code: String,
    /** When this code stops being valid, in epoch milliseconds. */
    val expiresAtMs: Long,
    /** A human label for this device; may be empty. */
    val label: String,
) {
    /** The code in two groups, separated by a space. */
    val grouped: String
        get() {
            // Half rounds up, so a 7-char code splits as "ABCD EFG" and a 6-char one as "ABC DEF".
            val half = (code.length + 1) / 2
            return code.substring(0, half) + " " + code.substring(half)
        }

    sealed class Parsed {
        data class Ok(val pairing: Pairing) : Parsed()
        data class Bad(val why: String) : Parsed()
    }

    companion object {
        private val CODE = Regex("^[2-9A-HJ-NP-Z]{6,8}$")

        /** The longest a code is shown, counted from when it is parsed. */
        const val MAX_SHOW_MS = 24L * 60 * 60 * 1000

        const val MAX_LABEL = 200

        fun parse(json: String?, now: Long): Parsed {
            // A null input, a parse failure and a non-object all give the same Bad.
            val r = json?.let { SafeJson.parse(it, maxDepth = 4) }
            val o = (r as? SafeJson.Result.Ok)?.element as? JsonObject
                ?: return Parsed.Bad("the request is not a JSON object")

            // Spaces and hyphens are stripped first, so "ABC-DEF" and the grouped form both match.
            val code = (o["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.filterNot { it == ' ' || it == '-' }
                ?: return Parsed.Bad("code must be a string")
            if (!CODE.matches(code))
                return Parsed.Bad("code is not a Pairing Code (6 to 8 capitals and digits, without 0, O, 1 and I)")

            // The expiry is required: an RFC 3339 string or a number of milliseconds; showing is capped at MAX_SHOW_MS.
            val expiresAt = (o["expiresAt"] as? JsonPrimitive)
                ?: return Parsed.Bad("expiresAt is required")
            val expiresMs = if (expiresAt.isString) {
                try {
                    // A string without an offset throws here and is rejected.
                    OffsetDateTime.parse(expiresAt.content).toInstant().toEpochMilli()
                } catch (e: Exception) {
                    return Parsed.Bad("expiresAt is not an RFC 3339 time")
                }
            } else expiresAt.longOrNull ?: return Parsed.Bad("expiresAt is not a time")

            // An expiry equal to now counts as already expired.
            if (expiresMs <= now) return Parsed.Bad("the code has already expired")

            // A missing label becomes empty. An explicit JSON null is a non-string primitive and
            // is rejected.
            val label = o["label"]?.let {
                if (it !is JsonPrimitive || !it.isString)
                    return Parsed.Bad("label must be a string")
                it.content
            }.orEmpty().filterNot { it.isISOControl() }.trim().take(MAX_LABEL)

            return Parsed.Ok(
                Pairing(
                    code = code,
                    expiresAtMs = minOf(expiresMs, now + MAX_SHOW_MS),
                    label = label,
                ),
            )
        }
    }
}
