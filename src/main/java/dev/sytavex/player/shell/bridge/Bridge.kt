package dev.sytavex.player.shell.bridge

import dev.sytavex.player.shell.pkg.InstalledPackage

// Gates each incoming message, then dispatches it to the method it names and builds the reply.
class Bridge(
    private val pkg: InstalledPackage,
    private val methods: Map<String, BridgeMethod>,
    private val gate: BridgeGate = BridgeGate(pkg.origin),
    private val now: () -> Long = System::currentTimeMillis,
    // Each logged refusal, with what was asked and why not.
    private val onRefusal: (reason: String, data: Map<String, Any?>) -> Unit = { _, _ -> },
    // Raised once per window when a presentation is refused too often.
    private val onFlood: (refused: Int) -> Unit = {},
    // The grants in effect. The Bridge holds a function, not the set, so it reads the current
    // grants on every call.
    private val granted: () -> Set<String> = { emptySet() },
) {
    val counters = Counters()
    var accepted: Long = 0L
        private set

    private var windowStart = Long.MIN_VALUE
    private var windowRefused = 0
    private var floodRaised = false

    // Token bucket limiting how often refusals are logged.
    private var suppressed = 0
    private var logTokens = LOG_BURST.toDouble()
    private var logAt = Long.MIN_VALUE

    // Resets the flood window, so a flood is counted per document.
    fun documentStarted() { windowStart = Long.MIN_VALUE; windowRefused = 0; floodRaised = false }

    fun onMessage(message: String?, sourceOrigin: String?, isMainFrame: Boolean, documentIsPackage: Boolean): String? {
        // Only a package document may use the Bridge.
        val result: GateResult = if (!documentIsPackage) {
            GateResult.Refused("not-package-document", null)
        } else {
            gate.check(message, sourceOrigin, isMainFrame)
        }

        val call = when (result) {
            is GateResult.Refused -> {
                // The origin is cut to 200 chars to bound the size of a log entry.
                refused(result.reason, mapOf("origin" to sourceOrigin?.take(200), "mainFrame" to isMainFrame))
                return result.reply
            }
            is GateResult.Accepted -> result.call
        }
        // This counts every call that passes the gate, including those later refused as
        // unsupported or not granted.
        accepted++

        val method = methods[call.method]
        if (method == null) {
            refused("not-supported", mapOf("method" to call.method))
            return BridgeGate.errorReply(call.id, BridgeError.NOT_SUPPORTED.wire, "this Player does not offer ${call.method}")
        }
        // Absent ⇒ denied, and the refusal names the capability.
        method.capability?.let { capability ->
            if (capability !in granted()) {
                refused("not-granted", mapOf("method" to call.method, "capability" to capability))
                return BridgeGate.errorReply(
                    call.id,
                    BridgeError.NOT_GRANTED.wire,
                    "${call.method} needs the Capability '$capability', which this Presentation was not granted",
                )
            }
        }

        val answer = try {
            // Only an Exception becomes an error reply; an Error propagates out of onMessage.
            method.call(pkg, call.params)
        } catch (e: Exception) {
            // Keep the detail out of the reply and in the log.
            refused("method-failed", mapOf("method" to call.method, "error" to e::class.java.simpleName))
            return BridgeGate.errorReply(call.id, BridgeError.UNAVAILABLE.wire, "${call.method} is not available right now")
        }

        return when (answer) {
            is BridgeAnswer.Result -> {
                // Only results count as answered; method errors count under refused.
                counters.answered++
                BridgeGate.resultReply(call.id, answer.value)
            }
            is BridgeAnswer.Error -> {
                // An error from the method shares the refusal counter with refusals at the envelope.
                refused(answer.code.wire, mapOf("method" to call.method))
                BridgeGate.errorReply(call.id, answer.code.wire, answer.message)
            }
        }
    }

    // Counts a refusal, logs it at a limited rate, and raises a flood once per window.
    private fun refused(reason: String, data: Map<String, Any?>) {
        counters.refused[reason] = (counters.refused[reason] ?: 0L) + 1L
        val at = now()
        // The first refusal seeds the clock, so it sees zero elapsed time and keeps the full
        // burst.
        if (logAt == Long.MIN_VALUE) logAt = at
        // Refill at two tokens a second, capped at 20: after 3 s with no tokens, 3 × 2 = 6 tokens.
        // A clock that steps back adds none.
        logTokens = (logTokens + ((at - logAt).coerceAtLeast(0) / 1000.0) * LOG_PER_SECOND).coerceAtMost(LOG_BURST.toDouble())
        logAt = at
        if (logTokens >= 1.0) {
            logTokens -= 1.0
            // Note how many refusals went unlogged since the last entry.
            val dropped = suppressed.takeIf { it > 0 }?.let { mapOf("alsoRefusedSinceLastEntry" to it) } ?: emptyMap()
            // The unlogged count carries over until an entry is actually written.
            suppressed = 0
            onRefusal(reason, data + mapOf("reason" to reason, "package" to pkg.id) + dropped)
        } else {
            suppressed++
        }

        // Fixed, not sliding: a window opens at a refusal and closes once more than 10 s have
        // passed since its start.
        if (windowStart == Long.MIN_VALUE || at - windowStart > FLOOD_WINDOW_MS) {
            windowStart = at
            windowRefused = 0
        }
        windowRefused++
        if (!floodRaised && windowRefused >= FLOOD_REFUSALS) {
            floodRaised = true
            onFlood(windowRefused)
        }
    }

    class Counters {
        var answered: Long = 0
        /**
         * Reasons keep the order they were first seen.
         */
        val refused: LinkedHashMap<String, Long> = LinkedHashMap()
        fun refusedTotal(): Long = refused.values.sum()
    }

    companion object {
        const val FLOOD_REFUSALS = 100
        const val FLOOD_WINDOW_MS = 10_000L

        // Refusal log rate limit: burst size and refill per second.
        const val LOG_BURST = 20
        const val LOG_PER_SECOND = 2.0
    }
}
