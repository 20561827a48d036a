/*
 * Queues analytics events and session-replay snapshots for one destination, then delivers them
 * through a transport in bounded, ordered steps. Page and shell signals change the session state
 * and the epoch: document start, declared or inferred visitor sessions, masks and pause. Any
 * change they make to the collector configuration is pushed through onCollectorConfig. Raw
 * collector messages are screened by turnAway and then applied by collector, which queues an
 * event, answers a hello or converts a snapshot outside the lock. flush sends at most one event
 * batch and then one replay frame per call, and backs off on retryable answers.
 */
package dev.sytavex.player.shell.analytics

import dev.sytavex.player.shell.bridge.PlayerApiParams
import java.util.TreeMap
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Bounded analytics queue for events and replay snapshots.
 *
 * State changes happen under the instance lock; uploads through the
 * [AnalyticsTransport] and snapshot conversion run outside it. The engine owns
 * bounds, ordering, retry and counters.
 */
class AnalyticsEngine(
    private val transport: AnalyticsTransport,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val random: () -> ByteArray = AnalyticsIdentity.systemRandom,
    private val limits: Limits = Limits(),
) {
    // Tuning bounds. The two token buckets refill continuously: collector events gain
    // collectorPerSecond tokens up to collectorBurst, and raw channel characters gain
    // channelCharsPerSecond up to channelCharsBurst.
    class Limits(
        val maxEvents: Int = 1000,
        val batch: Int = 50,
        val maxAgeMs: Long = 10 * 60 * 1000,
        val maxReplayChars: Long = 8 * 1024 * 1024,
        val maxReplayCharsPerSession: Long = 32 * 1024 * 1024,
        val collectorBurst: Int = 60,
        val collectorPerSecond: Int = 10,
        val retryMs: Long = 2_000,
        val retryMaxMs: Long = 60_000,
        val inferredSessionIdleMs: Long = 60_000,
        val replayTailMs: Long = 5_000,
        val channelCharsBurst: Long = 8 * 1024 * 1024,
        val channelCharsPerSecond: Long = 256 * 1024,
    )

    // Running totals that status() reports; they are only ever incremented and are changed under
    // the instance lock.
    class Counters {
        var accepted = 0L
        var sent = 0L
        var replaySent = 0L
        var retries = 0L
        var refused = 0L
        var droppedExpired = 0L
        var droppedOverflow = 0L
        var droppedRejected = 0L
        var replayRefused = 0L
    }

    // A collector result: reply carries a message to send back (the configuration for a hello),
    // refused carries a reason; both null means accepted.
    class Outcome(val reply: String?, val refused: String?)

    // A serialized payload plus the time it was queued; expire ages entries by this queue time,
    // not by the event time inside the JSON.
    private class Queued(val json: String, val at: Long)
    // The replay tail of a session that ended while recording; snapshots tagged with its epoch are
    // still accepted until the until timestamp.
    private class Closing(val visitor: Visitor, val epoch: Long, val until: Long)
    private enum class Posted { SENT, REJECTED, RETRY }

    private var settings: AnalyticsSettings? = null
    private var stamp: Stamp? = null
    private var visitor: Visitor? = null
    // Snapshot generation tag. It rises on each new session, and on a mask change or pause while
    // recording, so snapshots from older collector configurations stop matching.
    private var epoch = 0L
    private var closing: Closing? = null
    private var masks: List<String> = emptyList()
    private var paused = false
    private var inferred = false
    private var lastTouch = 0L
    // Rises on every destination change; a snapshot converted outside the lock is discarded if
    // this moved meanwhile.
    private var destination = 0L
    // Set once the page declares a session state; from then on touched() no longer infers a
    // fallback session.
    private var declared = false
    private val events = ArrayDeque<Queued>()
    private val replay = ArrayDeque<Queued>()
    private var replayChars = 0L
    // Replay characters reserved by the current session; reset only when a new session begins.
    private var sessionReplayChars = 0L
    private var retryDelay = 0L
    private var retryAt = 0L
    private var tokens = limits.collectorBurst.toDouble()
    private var tokensAt = now()
    private var channelChars = limits.channelCharsBurst.toDouble()
    private var channelCharsAt = now()
    private val counters = Counters()
    // Upload answers counted per path and status text; the TreeMaps keep both levels sorted for
    // status().
    private val answers = TreeMap<String, TreeMap<String, Long>>()

    /** Notified whenever the collector configuration changes. */
    @Volatile
    var onCollectorConfig: ((String) -> Unit)? = null

    @Synchronized
    fun configure(next: AnalyticsSettings?) {
        val before = collectorConfig()
        // Turning analytics off counts as a destination change only when it was previously on.
        val changedDestination = if (next == null) settings != null else !next.sameDestination(settings)
        if (changedDestination) {
            // Queued items belong to the old destination and are discarded, and the backoff
            // restarts.
            events.clear(); replay.clear(); replayChars = 0; retryDelay = 0; retryAt = 0
            destination += 1
        }
        settings = next
        announce(before)
    }

    @Synchronized
    fun describe(next: Stamp?) { stamp = next }

    @Synchronized
    fun documentStarted() {
        val before = collectorConfig()
        // Any replay tail that endSession opens is cleared at once, so nothing from the previous
        // document keeps recording.
        endSession()
        closing = null
        declared = false
        masks = emptyList()
        paused = false
        announce(before)
    }

    @Synchronized
    fun visitorSession(active: Boolean) {
        val before = collectorConfig()
        declared = true
        // An existing session is kept and only marked declared, which also exempts it from idle
        // closing in tick().
        if (active) { if (visitor == null) beginSession(); inferred = false } else endSession()
        announce(before)
    }

    @Synchronized
    fun touched() {
        val before = collectorConfig()
        // Runs before lastTouch is refreshed, so an inferred session that is already idle ends
        // here and a fresh one can begin below.
        tick()
        lastTouch = now()
        // Fallback session: only until the page declares one, and only while
        // analytics is configured.
        if (!declared && visitor == null && settings != null) {
            beginSession(); inferred = true
        }
        announce(before)
    }

    @Synchronized
    fun setMasks(selectors: List<String>) {
        val before = collectorConfig()
        // Selectors beyond CollectorRules.MASKS are silently dropped rather than refused.
        val clean = selectors.take(CollectorRules.MASKS)
        if (clean != masks) {
            if (recording()) epoch += 1
            // Masking changed: pre-change history is obsolete, not closing.
            closing = null
        }
        masks = clean
        announce(before)
    }

    @Synchronized
    fun setPaused(now: Boolean) {
        val before = collectorConfig()
        // Only the move into the paused state changes the epoch; resuming keeps the epoch that
        // pausing created.
        if (now && !paused) {
            if (recording()) epoch += 1
            closing = null
        }
        paused = now
        announce(before)
    }

    /** Capture a declared event or screen. Returns null on accept, otherwise the reason. */
    @Synchronized
    fun capture(kind: String, name: String, properties: JsonObject?): String? {
        // Validation failures are counted as refused, but the "unavailable" answer further down is
        // not counted.
        if (name.isEmpty() || name.length > PlayerApiParams.NAME_CHARS) {
            return refuse("the name must have 1 to ${PlayerApiParams.NAME_CHARS} characters")
        }
        if (properties != null && properties.toString().length > PlayerApiParams.OBJECT_CHARS) return refuse("properties are too large")
        PlayerApiParams.analyticsProblem(name, properties)?.let { return refuse(it) }
        if (settings == null || stamp == null) return "unavailable"
        tick()
        // Screens are rewritten by AnalyticsPayload.screen into an event name and properties
        // before queuing; every other kind uses the given name directly.
        if (kind == "screen") {
            val (event, props) = AnalyticsPayload.screen(name, properties)
            enqueue(event, props, visitor)
        } else enqueue(name, properties, visitor)
        return null
    }

    /**
     * Checks a raw channel message before it is read: returns the refusal
     * reason, or null when the message may pass.
     */
    @Synchronized
    fun turnAway(message: String): String? {
        // A length check comes before the budget, so an oversized message does not spend channel
        // characters.
        if (message.length > CollectorRules.SNAPSHOT_CHARS) {
            counters.refused += 1
            return "too-long"
        }
        // A separate character budget spent by every message before any parsing.
        val time = now()
        // Example with the defaults: 500 ms after the last message the budget gains 0.5 × 262144 =
        // 131072 characters, capped at 8 MiB. A backwards clock adds nothing.
        channelChars = min(
            limits.channelCharsBurst.toDouble(),
            channelChars + max(0L, time - channelCharsAt) / 1000.0 * limits.channelCharsPerSecond,
        )
        channelCharsAt = time
        if (channelChars < message.length) {
            counters.refused += 1
            return "rate-limited"
        }
        // Characters are spent here even when the snapshot checks below go on to refuse the
        // message.
        channelChars -= message.length
        return if (CollectorRules.mustBeSnapshot(message)) {
            tick()
            if (settings?.replay != true) { counters.replayRefused += 1; "not-recording" }
            else {
                // Passes while recording, or within the closing session's tail window; unlike
                // collector(), this check does not compare epochs.
                if (!recording() && (closing?.takeIf { time <= it.until } == null)) {
                    counters.replayRefused += 1
                    "not-recording"
                } else if (sessionReplayChars + message.length > limits.maxReplayCharsPerSession) {
                    counters.replayRefused += 1
                    "session-share-used"
                } else null
            }
        } else null
    }

    /** Apply one collector message. */
    fun collector(message: String?): Outcome {
        // The values carried from the locked admission step into the unlocked conversion.
        data class Flight(
            val snapshot: CollectorRules.Input.Snapshot,
            val anchor: Visitor,
            val anchorStamp: Stamp,
            val time: Long,
            val id: String,
            val destinationAt: Long,
        )
        val read = CollectorRules.read(message)
        // The returns inside this block are non-local returns out of collector(); synchronized is
        // inline, so the lock is released on each of them.
        val (snapshot, anchor, anchorStamp, time, id, destinationAt) = synchronized(this) {
            tick()
            val snapshot = when (read) {
                is CollectorRules.Input.Refused -> {
                    counters.refused += 1
                    return Outcome(null, read.reason)
                }
                is CollectorRules.Input.Hello -> return Outcome(collectorConfig(), null)
                is CollectorRules.Input.Event -> {
                    if (settings == null || stamp == null || settings?.autocapture != true) return Outcome(null, "not-capturing")
                    if (!takeToken()) { counters.refused += 1; return Outcome(null, "rate-limited") }
                    enqueue(read.event, read.properties, visitor)
                    return Outcome(null, null)
                }
                is CollectorRules.Input.Snapshot -> read
            }
            // Only the current epoch, or the closing session's tail, may still
            // take snapshots.
            val time = now()
            /**
             * The live session only takes snapshots from the current epoch. A closing session
             * takes only its own epoch, before its deadline and while replay is enabled.
             */
            val anchor = if (recording() && snapshot.epoch == epoch) visitor
            else closing?.takeIf { it.epoch == snapshot.epoch && time <= it.until && settings?.replay == true }?.visitor
            val anchorStamp = stamp
            if (settings == null || anchorStamp == null || anchor == null) {
                counters.replayRefused += 1; return Outcome(null, "not-recording")
            }
            val chars = message.orEmpty().length.toLong()
            if (sessionReplayChars + chars > limits.maxReplayCharsPerSession) {
                counters.replayRefused += 1; return Outcome(null, "session-share-used")
            }
            /**
             * The share is reserved before conversion and stays counted even if conversion fails
             * or the snapshot is later discarded.
             */
            sessionReplayChars += chars
            /**
             * The id is generated under the lock because random is shared state.
             */
            Flight(snapshot, anchor, anchorStamp, time, AnalyticsIdentity.uuidv7(time, random), destination)
        }
        // Converting the snapshot is the heavy part, so it runs outside the lock.
        val json = try {
            AnalyticsPayload.snapshot(anchorStamp, anchor, snapshot.events, time, id).toString()
        } catch (error: StackOverflowError) {
            // A pathological nesting depth refuses the one snapshot.
            synchronized(this) { counters.replayRefused += 1 }
            return Outcome(null, "bad-snapshot")
        }
        synchronized(this) {
            // The destination changed during conversion: the snapshot is dropped.
            if (destinationAt != destination) return Outcome(null, "not-recording")
            replay.addLast(Queued(json, time))
            replayChars += json.length
            // The backlog holds a character budget of its own: the oldest
            // snapshots go first, the newest always stays.
            while (replayChars > limits.maxReplayChars && replay.size > 1) {
                replayChars -= replay.removeFirst().json.length
                counters.droppedOverflow += 1
            }
        }
        return Outcome(null, null)
    }

    /** The current visitor session, or null when there is none. */
    @Synchronized
    fun currentVisitor(): Visitor? = run {
        tick()
        visitor
    }

    /**
     * Enqueue an exception event for [whose], stamped at [atMillis]. False
     * when analytics is not configured.
     */
    @Synchronized
    fun exception(
        input: ExceptionInput,
        faultId: String,
        whose: Visitor?,
        atMillis: Long,
    ): Boolean {
        if (settings == null || stamp == null) return false
        val (event, props) = AnalyticsPayload.exception(input, faultId)
        enqueue(event, props, whose, atMillis)
        return true
    }

    /** Enqueue a summary for a fault the shell itself observed, without a visitor. */
    @Synchronized
    fun fault(faultId: String, kind: String, message: String?): Boolean {
        if (settings == null || stamp == null) return false
        val (event, props) = AnalyticsPayload.fault(faultId, kind, message)
        enqueue(event, props, null)
        return true
    }

    /** Whether replay frames are being buffered for upload right now. */
    @Synchronized
    fun recording(): Boolean =
        settings?.replay == true && visitor != null && !paused

    /** The current collector configuration as one raw authority message. */
    @Synchronized
    fun collectorConfig(): String = buildJsonObject {
        put("v", CollectorRules.PROTOCOL_VERSION)
        put("t", "config")
        put("autocapture", settings?.autocapture == true)
        put("record", recording())
        put("epoch", epoch)
        putJsonArray("masks") { masks.forEach { add(it) } }
    }.toString()

    /** The session id replay uploads belong to while recording, or null. */
    @Synchronized
    fun replaySessionId(): String? =
        if (recording()) visitor?.sessionId else null

    /** One delivery step: ordered batches before any replay, bounded by age. */
    fun flush(): Boolean {
        // The settings and the batch are captured under the lock; posting then happens without
        // holding it.
        val (active, live) = synchronized(this) {
            tick()
            val time = now()
            expire(time)
            val active = settings ?: return false
            // Still inside the backoff window, so nothing is attempted.
            if (time < retryAt) return false
            active to events.take(limits.batch)
        }
        if (live.isNotEmpty()) {
            val posted = post(active, AnalyticsPayload.EVENTS_PATH, live)
            synchronized(this) {
                // If the destination changed during the upload, its queues were already cleared,
                // so the result is ignored.
                if (!active.sameDestination(settings)) return false
                // Never send replay past an undelivered live batch.
                if (posted == Posted.RETRY) { failed(); return false }
                // Removal goes by identity rather than by position, because expiry, overflow or
                // new events may have changed the deque during the upload.
                val flown = live.toHashSet()
                events.removeAll { it in flown }
                if (posted == Posted.SENT) counters.sent += live.size
                else counters.droppedRejected += live.size
            }
        }
        // Only the oldest replay frame is sent per call, and only after the event batch has
        // succeeded or been rejected.
        val frame = synchronized(this) { replay.firstOrNull() }
        if (frame != null) {
            val posted = post(active, AnalyticsPayload.REPLAY_PATH, listOf(frame))
            synchronized(this) {
                if (!active.sameDestination(settings)) return false
                if (posted == Posted.RETRY) { failed(); return false }
                // The frame may already have expired or been pushed out by overflow, so it is
                // removed only if it is still at the head.
                if (replay.firstOrNull() == frame) { replay.removeFirst(); replayChars -= frame.json.length }
                if (posted == Posted.SENT) counters.replaySent += 1
                else counters.droppedRejected += 1
            }
        }
        return synchronized(this) {
            // Reached only when neither upload asked for a retry, so the backoff resets; the
            // result says whether more work is queued.
            retryDelay = 0; retryAt = 0
            events.isNotEmpty() || replay.isNotEmpty()
        }
    }

    @Synchronized
    fun status(): JsonObject = buildJsonObject {
        put("configured", settings != null)
        put("host", settings?.host)
        put("replay", settings?.replay == true)
        put("autocapture", settings?.autocapture == true)
        put("visitorSession", visitor != null)
        put("visitorSessionInferred", visitor != null && inferred)
        put("recording", recording())
        put("queued", events.size)
        put("replayQueued", replay.size)
        putJsonObject("counters") {
            put("accepted", counters.accepted); put("sent", counters.sent)
            put("replaySent", counters.replaySent); put("retries", counters.retries)
            put("refused", counters.refused); put("droppedExpired", counters.droppedExpired)
            put("droppedOverflow", counters.droppedOverflow); put("droppedRejected", counters.droppedRejected)
            put("replayRefused", counters.replayRefused)
        }
        putJsonObject("answers") {
            answers.forEach { (path, codes) -> putJsonObject(path) { codes.forEach { (code, count) -> put(code, count) } } }
        }
    }

    // Maps an upload answer to a queue action. 2xx is sent. 408, 429 and 5xx or higher, including
    // any thrown exception, are retried. Every other status, for example 400 or 302, is rejected
    // and dropped.
    private fun post(to: AnalyticsSettings, path: String, batch: List<Queued>): Posted {
        val status = try {
            transport.post(to, path, AnalyticsPayload.uploadBody(to, path, batch.map { it.json }, now()))
        } catch (error: Exception) {
            answered(path, "none"); return Posted.RETRY
        }
        // Statuses outside 100..599 are recorded as "other" but still classified by their number.
        answered(path, if (status in 100..599) status.toString() else "other")
        return when {
            status in 200..299 -> Posted.SENT
            status == 408 || status == 429 || status >= 500 -> Posted.RETRY
            else -> Posted.REJECTED
        }
    }

    // Locks on its own because post() runs outside the lock.
    @Synchronized
    private fun answered(path: String, status: String) {
        val codes = answers.getOrPut(path) { TreeMap() }
        codes[status] = (codes[status] ?: 0) + 1
    }

    // Called under the lock. The delay doubles from retryMs up to retryMaxMs: 2000, 4000, 8000,
    // 16000, 32000, then 60000 on every later failure.
    private fun failed() {
        counters.retries += 1
        retryDelay = if (retryDelay == 0L) limits.retryMs else min(limits.retryMaxMs, retryDelay * 2)
        retryAt = now() + retryDelay
    }

    private fun expire(at: Long) {
        // Both queues are in queue-time order, so trimming stops at the first entry that is young
        // enough.
        while (events.isNotEmpty() && at - events.first().at > limits.maxAgeMs) {
            events.removeFirst(); counters.droppedExpired += 1
        }
        while (replay.isNotEmpty() && at - replay.first().at > limits.maxAgeMs) {
            replayChars -= replay.removeFirst().json.length; counters.droppedExpired += 1
        }
    }

    // atMillis is the event's own time (exception() passes an earlier one), while the queue entry
    // is aged from the current time.
    private fun enqueue(
        event: String,
        properties: Map<String, JsonElement>?,
        identity: Visitor?,
        atMillis: Long = now(),
    ) {
        val active = settings ?: return
        val anchor = stamp ?: return
        val at = now()
        events.addLast(
            Queued(
                AnalyticsPayload.event(
                    active, anchor, event, properties, atMillis, AnalyticsIdentity.uuidv7(atMillis, random), identity
                ).toString(),
                at,
            )
        )
        counters.accepted += 1
        // Example: with maxEvents 1000, the 1001st accepted event pushes out the oldest one.
        while (events.size > limits.maxEvents) { events.removeFirst(); counters.droppedOverflow += 1 }
    }

    private fun refuse(problem: String): String { counters.refused += 1; return problem }

    private fun takeToken(): Boolean {
        val time = now()
        // Example with the defaults: after 250 ms idle, 2.5 tokens are added, capped at 60; each
        // collector event costs one.
        tokens = min(limits.collectorBurst.toDouble(), tokens + max(0L, time - tokensAt) / 1000.0 * limits.collectorPerSecond)
        tokensAt = time
        if (tokens < 1) return false
        tokens -= 1
        return true
    }

    private fun beginSession() {
        // A new session closes the old one's replay window: its tail must not
        // keep recording under the new identity.
        closing = null
        val time = now()
        visitor = AnalyticsIdentity.newVisitor(time, random)
        // The new epoch makes snapshots tagged for the previous session stop matching.
        epoch += 1
        sessionReplayChars = 0
        lastTouch = time
    }

    private fun endSession() {
        // A tail window opens only if the session was recording: it lasts replayTailMs from now,
        // under the session's final epoch.
        visitor?.let { old -> if (recording()) closing = Closing(old, epoch, now() + limits.replayTailMs) }
        visitor = null
        inferred = false
    }

    /** A fallback session closes once it has been idle long enough. */
    private fun tick() {
        // Checked lazily from most entry points, since there is no timer; declared sessions never
        // time out here.
        if (visitor != null && inferred && now() - lastTouch > limits.inferredSessionIdleMs) {
            val before = collectorConfig()
            endSession()
            announce(before)
        }
    }

    /** Push the configuration only when it actually changed. */
    private fun announce(before: String) {
        // Compares serialized configurations taken before and after a change. The callback runs
        // while the instance lock is held, because every caller is synchronized.
        val after = collectorConfig()
        if (after != before) onCollectorConfig?.invoke(after)
    }
}
