package dev.sytavex.player.shell.analytics

import dev.sytavex.player.shell.bridge.AnalyticsEvent
import dev.sytavex.player.shell.content.AnalyticsSink
import dev.sytavex.player.shell.json.SafeJson
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The Player's analytics: [AnalyticsEngine] plus the plumbing around it. Collector messages are
 * read on a bounded read lane, waiting events are sent by a once-a-second cycle, and exception
 * details are held under a random reference until a Fault report names them.
 */
class PlayerAnalytics(
    transport: AnalyticsTransport,
    private val playerVersion: String,
    private val now: () -> Long = { System.currentTimeMillis() },
    limits: AnalyticsEngine.Limits = AnalyticsEngine.Limits(),
    private val capturePaused: () -> Boolean = { false },
    /** Off to run without the read lane and the send cycle. */
    threads: Boolean = true,
) : AnalyticsSink {

    /** The engine itself. */
    val engine = AnalyticsEngine(transport, now = now, limits = limits)

    // The visitor and the time are taken when the failure is held. The time drives expiry, and the
    // exception is later sent with that time.
    private class Held(val input: ExceptionInput, val whose: Visitor?, val atMillis: Long)

    /** The held failures, keyed by the reference [hold] hands out; oldest first. */
    private val held = LinkedHashMap<String, Held>()

    private val random = SecureRandom()

    /** Collector messages turned away because the read lane was full ([collectorMessage]). */
    private val dropped = AtomicLong(0)

    /** The read lane ([collectorMessage]); a daemon thread. Null when threads are off:
     * [collectorMessage] then reads in the caller's frame. */
    private val reader: ThreadPoolExecutor? = if (threads) {
        // One thread and a queue of MAX_WAITING_MESSAGES. Once the queue is full, execute throws
        // RejectedExecutionException, which collectorMessage counts and answers as busy.
        ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(MAX_WAITING_MESSAGES),
            { runnable -> Thread(null, runnable, "analytics-read", READER_STACK_BYTES).apply { isDaemon = true } },
        )
    } else {
        null
    }

    /** The send cycle ([sendWaiting]); null when threads are off. */
    private val sender: ScheduledExecutorService? = if (threads) {
        // Fixed delay, not fixed rate: a slow cycle pushes the next one back, so cycles never
        // overlap.
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "analytics-send").apply { isDaemon = true }
        }
    } else {
        null
    }

    init {
        // Until showing is called, what is sent carries only the Player's version.
        engine.describe(Stamp(playerVersion, null, null, null))
        // The first cycle after one period, then one period between cycles.
        sender?.scheduleWithFixedDelay(::sendWaiting, FLUSH_MS, FLUSH_MS, TimeUnit.MILLISECONDS)
    }

    /** One cycle, contained whole: whatever happens underneath it, the lane keeps ticking. */
    fun sendWaiting() {
        runCatching {
            // The current pause state goes in first, then flush rounds run until one sends nothing.
            engine.setPaused(capturePaused())
            // The return leaves sendWaiting, not just the round. MAX_ROUNDS caps a cycle at 20
            // flushes, so a steady stream cannot keep the send thread busy past that.
            repeat(MAX_ROUNDS) { if (!engine.flush()) return }
        }
    }

    // Only the event's kind, name and properties reach the engine. Any non-null capture result
    // counts as refused.
    override fun accept(packageId: String, packageVersion: String, event: AnalyticsEvent, visitorSessionActive: Boolean, atMillis: Long): Boolean =
        engine.capture(event.kind, event.name, event.properties) == null

    /**
     * Applies collector settings given as JSON. Returns null on success, otherwise why they were
     * refused.
     */
    fun settings(json: String?): String? = when (val parsed = AnalyticsSettings.parse(json)) {
        is AnalyticsSettings.Parsed.Bad -> parsed.why
        is AnalyticsSettings.Parsed.Ok -> engine.configure(parsed.settings).let { null }
    }

    /** Hands the current pause state to the engine. */
    fun captureChanged() = engine.setPaused(capturePaused())

    /** Stamps what is sent from now on with the package being shown and its context. */
    fun showing(packageId: String?, packageVersion: String?, context: JsonObject?) =
        engine.describe(Stamp(playerVersion, packageId, packageVersion, context))

    /**
     * One collector message: [AnalyticsEngine.turnAway] answers at once, and only messages that
     * clear it are read, on the read lane. [reply] is handed the engine's reply, [refused] its
     * refusal. Returns null on hand-off, otherwise the turn-away word.
     */
    fun collectorMessage(
        message: String?,
        reply: (String) -> Unit,
        refused: (String) -> Unit = {},
    ): String? {
        if (message == null) return "not-text"
        // A turn-away is answered in the caller's frame before anything is queued, so it never
        // counts as dropped.
        engine.turnAway(message)?.let { return it }
        val job = Runnable {
            val outcome = engine.collector(message)
            outcome.refused?.let(refused)
            outcome.reply?.let(reply)
        }
        val lane = reader
        // With threads off, reply and refused have both run before this returns.
        if (lane == null) job.run()
        else try {
            lane.execute(job)
        } catch (_: RejectedExecutionException) {
            // The read lane's queue is full: counted for status.
            dropped.incrementAndGet()
            return "busy"
        }
        return null
    }

    /**
     * Keeps an exception's details for [HELD_MS] under a fresh random reference, which a later
     * [faultRaised] call can name as `ref`. At most [MAX_HELD] are kept; the oldest go first.
     */
    @Throws(IOException::class)
    fun hold(input: ExceptionInput): String {
        val bytes = ByteArray(12)
        random.nextBytes(bytes)
        // 12 random bytes give 24 lowercase hex digits, the form REF accepts. A byte of -1 formats
        // as ff.
        val key = bytes.joinToString("") { "%02x".format(it) }
        val atMillis = now()
        val visitor = engine.currentVisitor()
        synchronized(held) {
            // Expiry is measured against this call's time. An entry exactly HELD_MS old is kept.
            held.entries.removeAll { atMillis - it.value.atMillis > HELD_MS }
            // Keys iterate in insertion order, so first() is the oldest. After the insert the map
            // holds at most MAX_HELD.
            while (held.size >= MAX_HELD) {
                held.remove(held.keys.first())
            }
            held[key] = Held(input, visitor, atMillis)
        }
        return key
    }

    /**
     * A Fault report as JSON (`id`, `kind`, optional `message` and `ref`). If `ref` names a held
     * failure of the same kind, its details are sent as an exception; otherwise a plain fault is
     * sent, except for [CONTENT_KINDS], which are dropped. Returns null when done, [ANALYTICS_OFF]
     * when the engine declined, or what was wrong with the request.
     */
    fun faultRaised(json: String?): String? {
        val parsed = SafeJson.parse(json ?: return "the call needs a JSON object", 4)
        val obj = (parsed as? SafeJson.Result.Ok)?.element as? JsonObject ?: return "the request is not a JSON object"
        if (obj.keys.any { it !in FAULT_KEYS }) return "$: has a field that is not known"
        val id = obj.text("id")?.takeIf(FAULT_ID::matches) ?: return "$.id: must be a Fault id"
        val kind = obj.text("kind")?.takeIf(KIND::matches) ?: return "$.kind: must be a Fault kind"
        val message = when (val field = obj["message"]) {
            null -> null
            else -> ((field as? JsonPrimitive)?.takeIf { it.isString }?.content)
                ?.takeIf { it.length <= MAX_MESSAGE_CHARS } ?: return "$.message: must be a string of at most $MAX_MESSAGE_CHARS characters"
        }
        // A named held failure leaves the map here, whichever road follows.
        val ref = when (val field = obj["ref"]) {
            null -> null
            else -> ((field as? JsonPrimitive)?.takeIf { it.isString }?.content)
                ?.takeIf(REF::matches) ?: return "$.ref: is not a word of the Shell's"
        }
        val taken = if (ref != null) synchronized(held) { held.remove(ref) } else null
        // A held failure of another kind is discarded, and the report takes the plain-fault road
        // with its own message.
        val ok = if (taken != null && taken.input.kind == kind) {
            engine.exception(taken.input, id, taken.whose, taken.atMillis)
        } else {
            // Content kinds without a matching held failure return null, as if sent, rather than
            // ANALYTICS_OFF.
            when (kind) {
                in CONTENT_KINDS -> return null
                else -> engine.fault(id, kind, message)
            }
        }
        if (!ok) return ANALYTICS_OFF
        return null
    }

    fun replaySessionId() = engine.replaySessionId()

    /** The engine's status plus the dropped-message count and the number of held failures. */
    fun status(): JsonObject = buildJsonObject {
        // Engine fields go in first. An engine field with the same name as one of the two added
        // below would be replaced.
        for ((key, value) in engine.status()) put(key, value)
        put("collectorMessagesDropped", dropped.get())
        put("heldFaults", synchronized(held) { held.size })
    }

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        const val FLUSH_MS = 1000L
        private const val MAX_ROUNDS = 20

        /** How long a held failure waits for its Fault report. */
        const val HELD_MS = 600_000L

        /** The most held failures kept at once. */
        const val MAX_HELD = 64

        /** [collectorMessage]'s hand-off queue; beyond it a message is turned away as busy. */
        private const val MAX_WAITING_MESSAGES = 32

        /** The read lane's stack size. */
        private const val READER_STACK_BYTES = 8 * 1024 * 1024L

        private const val MAX_MESSAGE_CHARS = 4096

        private val FAULT_KEYS = setOf("id", "kind", "message", "ref")
        /**
         * flt_ followed by 26 characters from the digits and the uppercase letters other than I,
         * L, O and U.
         */
        private val FAULT_ID = Regex("""^flt_[0-9A-HJKMNP-TV-Z]{26}$""")
        /**
         * Lowercase words joined by single hyphens, the first starting with a letter. script-error
         * passes; script--error and -error do not.
         */
        private val KIND = Regex("""^[a-z][a-z0-9]*(-[a-z0-9]+)*$""")
        private val REF = Regex("""^[0-9a-f]{24}$""")

        /** Fault kinds that are dropped unless they name a held failure of the same kind. */
        val CONTENT_KINDS = setOf("script-error", "presentation-fault")

        const val ANALYTICS_OFF = "analytics-off"
    }
}
