package dev.sytavex.player.shell.bridge

import dev.sytavex.player.shell.json.SafeJson
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The checking half of the bridge: given one inbound message plus the facts the platform
 * reports, decide whether it is well-formed, comes from the expected origin and is within
 * rate. No side effects beyond the limiter.
 *
 * Acceptance here only means "this is a valid envelope within rate"; it grants no authority.
 * Every refusal names a reason, and refusals that can be correlated with an `id` also carry
 * an error reply for the page.
 */
class BridgeGate(
    private val expectedOrigin: String,
    private val limiter: RateLimiter = RateLimiter(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * @param message the raw payload as received; its size is checked before any parse.
     * @param sourceOrigin the producing page's origin as the platform reports it, or null.
     *   A trailing `/` is ignored when comparing it with the expected origin.
     * @param isMainFrame whether the message came from the main frame; anything else is
     *   refused silently.
     *
     * A refusal carries a reply only when the envelope yielded a usable `id`.
     */
    fun check(message: String?, sourceOrigin: String?, isMainFrame: Boolean): GateResult {
        // A subframe is refused first and silently; nothing is parsed.
        if (!isMainFrame) return GateResult.Refused("not-main-frame", reply = null)

        // Cheap facts first: origin, then size. Neither costs a parse.
        if (sourceOrigin == null || sourceOrigin.trimEnd('/') != expectedOrigin) {
            // Trailing slashes are trimmed only from the reported origin, so expectedOrigin must
            // itself be stored without one or nothing ever matches.
            return GateResult.Refused("wrong-origin", reply = null)
        }
        // Length counts UTF-16 chars, not bytes; 256 * 1024 = 262144.
        if (message == null || message.length > MAX_MESSAGE_CHARS) {
            return GateResult.Refused("invalid-message", reply = null)
        }

        val element = (SafeJson.parse(message, maxDepth = MAX_DEPTH) as? SafeJson.Result.Ok)?.element
            ?: return GateResult.Refused("invalid-message", reply = null) // malformed / depth / non-JSON
        if (element !is JsonObject) return GateResult.Refused("invalid-message", reply = null)

        // Only a bare JSON integer counts: "7", 1.0 and 1e3 are refused even where integral, and
        // the range keeps the id exact as a JavaScript Number.
        val id = element["id"]?.let { (it as? JsonPrimitive)?.takeIf { p -> !p.isString } }
            ?.takeIf { !it.content.contains('.') && !it.content.lowercase(Locale.ROOT).contains('e') }
            ?.longOrNull
            ?.takeIf { it in 0L..MAX_SAFE_INTEGER }
            ?: return GateResult.Refused("invalid-message", reply = null) // no usable id → silence

        // From here on, refusals carry an error reply for this id.
        fun invalidParams(detail: String): GateResult.Refused =
            GateResult.Refused("invalid-message", errorReply(id, BridgeError.INVALID_PARAMS.wire, detail))

        // Unknown keys are refused outright rather than ignored.
        for (key in element.keys) {
            if (key !in KEYS) return invalidParams("unknown property")
        }
        val v = element["v"] as? JsonPrimitive
        // Compared as a number, so 1, 1.0 and 1e0 pass, while the string "1" does not.
        if (v == null || v.isString || v.content.toDoubleOrNull() != 1.0) {
            return invalidParams("v must be 1")
        }
        val method = (element["method"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // At least two dotted lowercase-led segments: "lifecycle.ready" passes, "ready" and
        // "Lifecycle.ready" fail.
        if (method == null || method.length > 64 || !METHOD.matches(method)) {
            return invalidParams("method is malformed")
        }
        val params = element["params"] as? JsonObject
            ?: return invalidParams("params must be an object")

        // Consulted only after every shape check, so malformed messages never spend a method's
        // quota.
        if (!limiter.tryAcquire(method, now())) {
            return GateResult.Refused(
                "rate-limited",
                errorReply(id, BridgeError.RATE_LIMITED.wire, "too many calls to $method"),
            )
        }

        return GateResult.Accepted(BridgeCall(id = id, method = method, params = params))
    }

    companion object {
        const val MAX_MESSAGE_CHARS = 256 * 1024
        const val MAX_DEPTH = 16

        /** Largest integer a JavaScript Number represents exactly; larger ids are refused. */
        const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L

        private val KEYS = setOf("v", "id", "method", "params")
        private val METHOD = Regex("^[a-z][a-zA-Z0-9]*(\\.[a-z][a-zA-Z0-9]*)+$")

        /**
         * Serialized error reply `{"id":…,"error":{"code":…,"message":…}}`; the message is
         * truncated to 1024 characters.
         */
        fun errorReply(id: Long, code: String, message: String): String = buildJsonObject {
            put("id", id)
            put(
                "error",
                buildJsonObject {
                    put("code", code)
                    // Caps reply size; the rate-limit detail embeds a method of at most 64 chars,
                    // so it fits.
                    put("message", message.take(1024))
                },
            )
        }.toString()

        fun resultReply(id: Long, result: JsonElement): String = buildJsonObject {
            put("id", id)
            put("result", result)
        }.toString()
    }
}
