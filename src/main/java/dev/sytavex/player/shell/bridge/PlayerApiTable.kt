/*
 * Builds the player API as a map from method name to `BridgeMethod`, with each body wrapped so
 * that `PlayerApiParams.problem` runs first. A parameter fault becomes an `INVALID_PARAMS` error
 * carrying that message, and otherwise the body calls into `PlayerApiHost`. Each body maps the
 * host's answer to a null result or to an `UNAVAILABLE` or `RATE_LIMITED` error. A final check
 * keeps this table and the parameter table naming the same methods, so the `!!` reads of required
 * text fields rest on the schema having run.
 */
package dev.sytavex.player.shell.bridge

import dev.sytavex.player.shell.pkg.InstalledPackage
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The player API: every method, each checked against its parameter schema first.
 */
object PlayerApiTable {

    /**
     * Builds a fresh map on each call, and throws `IllegalStateException` from `check` when the
     * two tables disagree.
     */
    fun all(host: PlayerApiHost): Map<String, BridgeMethod> {
        // The same name serves as the map key and as the schema lookup, so a method is never
        // checked against another method's parameters.
        fun method(name: String, body: (InstalledPackage, JsonObject) -> BridgeAnswer) =
            name to BridgeMethod { pkg, params ->
                // The schema runs before every method: a bad parameter is a rejection the Presentation
                // can act on.
                PlayerApiParams.problem(name, params)?.let {
                    BridgeAnswer.Error(BridgeError.INVALID_PARAMS, it)
                } ?: body(pkg, params)
            }

        // Returns null for an absent or non-primitive value, which is how an omitted optional
        // "name" or "stack" reaches `host.fault`.
        fun text(params: JsonObject, name: String) = (params[name] as? JsonPrimitive)?.content

        // Insertion order is kept, but the check below compares key sets, so the order of entries
        // does not matter to it.
        val api = linkedMapOf(
            method("context.get")     { pkg, _ -> BridgeAnswer.Result(host.context(pkg)) },
            method("device.info")     { pkg, _ -> BridgeAnswer.Result(host.deviceInfo(pkg)) },
            method("lifecycle.ready") { pkg, _ -> host.ready(pkg); BridgeAnswer.Result(JsonNull) },
            method("lifecycle.alive") { pkg, _ -> host.alive(pkg); BridgeAnswer.Result(JsonNull) },
            method("lifecycle.visitorSession.begin") { pkg, _ ->
                host.visitorSession(pkg, true); BridgeAnswer.Result(JsonNull) },
            method("lifecycle.visitorSession.end") { pkg, _ ->
                host.visitorSession(pkg, false); BridgeAnswer.Result(JsonNull) },
            method("analytics.capture") { pkg, p -> if (host.analytics(
                pkg, AnalyticsEvent("capture", text(p, "event")!!, p["properties"] as? JsonObject))) {
                // `host.analytics` answering false means the event was not taken, reported as
                // `UNAVAILABLE`.
                BridgeAnswer.Result(JsonNull)
            } else BridgeAnswer.Error(BridgeError.UNAVAILABLE, "analytics is not available right now") },
            method("analytics.screen") { pkg, p -> if (host.analytics(
                pkg, AnalyticsEvent("screen", text(p, "name")!!, p["properties"] as? JsonObject))) {
                BridgeAnswer.Result(JsonNull)
            } else BridgeAnswer.Error(BridgeError.UNAVAILABLE, "analytics is not available right now") },
            method("faults.report") { pkg, p ->
                if (host.fault(pkg, text(p, "message")!!, text(p, "name"),
                        text(p, "stack"), p["context"] as? JsonObject)) BridgeAnswer.Result(JsonNull)
                else BridgeAnswer.Error(BridgeError.RATE_LIMITED, "this Presentation has reported too many Faults")
            },
            method("privacy.mask") { pkg, p ->
                if (host.mask(pkg, text(p, "selector")!!)) BridgeAnswer.Result(JsonNull)
                else BridgeAnswer.Error(BridgeError.UNAVAILABLE, "no more selectors can be masked on this page")
            },
            method("privacy.pauseCapture") { pkg, p ->
                host.pauseCapture(pkg, text(p, "reason")!!)?.let {
                    // `pauseCapture` returns a refusal message, or null when capture paused, and
                    // that message goes back as is.
                    BridgeAnswer.Error(BridgeError.UNAVAILABLE, it)
                } ?: BridgeAnswer.Result(JsonNull)
            },
            method("privacy.resumeCapture") { pkg, _ ->
                host.resumeCapture(pkg); BridgeAnswer.Result(JsonNull) },
            method("network.status") { _, _ -> BridgeAnswer.Result(host.network()) },
        )
        // The two tables must name the same methods.
        check(api.keys == PlayerApiParams.METHODS.keys) {
            "the Player API table and its parameter table name different methods"
        }
        // The map is returned only after the key check has passed.
        return api
    }

}
