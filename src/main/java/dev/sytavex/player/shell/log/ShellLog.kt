package dev.sytavex.player.shell.log

import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.collections.ArrayDeque
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The shell's structured logging surface.
 *
 * A process-lifetime, in-memory, bounded ring of structured entries ordered by a monotonic
 * sequence. Each entry carries a SOURCE KIND (see [Kind]) and a code.
 *
 * Concurrency: one lock guards the ring; appends notify waiters on it so [awaitSince] can block
 * until new entries arrive. Registered [Sink]s are called OUTSIDE the lock.
 */
object ShellLog {

    /** Severity, with its wire name. */
    enum class Level(val wire: String) {
        INFO("info"), WARN("warn"), ERROR("error"),
    }

    /** The source-kind vocabulary for an entry's `kind` field. */
    object Kind {
        const val CONSOLE = "console"
        const val REFUSAL = "refusal"
        const val FAULT = "fault"
        const val IPC = "ipc"
        const val AUDIT = "audit"
        const val LIFECYCLE = "lifecycle"
        const val DEVCHANNEL = "devchannel"
    }

    /** One structured ring entry. */
    data class Entry(
        val seq: Long,
        val atMillis: Long,
        val level: Level,
        val kind: String,
        val code: String,
        val message: String,
        val data: JsonObject?,
    ) {
        /** The wire shape of the entry. */
        fun toJson(): JsonObject = buildJsonObject {
            put("seq", seq)
            // Instant.toString gives an ISO-8601 UTC timestamp.
            put("at", Instant.ofEpochMilli(atMillis).toString())
            put("level", level.wire)
            put("kind", kind)
            put("code", code)
            put("message", message)
            if (data != null) put("data", data)
        }
    }

    const val TAG = "UsherShell"
    private const val CAPACITY = 4000
    private const val MAX_MESSAGE = 2000
    private const val MAX_VALUE = 2000

    private val lock = Object()
    private val ring = ArrayDeque<Entry>(CAPACITY)
    private var nextSeq = 1L

    /** Sinks notified on every [log] call. */
    private val sinks = CopyOnWriteArrayList<Sink>()

    fun interface Sink {
        /** Persist [entry]. Called outside the ring lock; a throwing sink is swallowed (best-effort). */
        fun write(entry: Entry)
    }

    fun addSink(sink: Sink) { sinks.add(sink) }
    fun removeSink(sink: Sink) { sinks.remove(sink) }

    /** Append a structured entry to the ring and pass it to every sink. */
    fun log(
        level: Level,
        kind: String,
        code: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
    ): Entry {
        // Seq is assigned and appended under the same lock, so ring order always matches seq
        // order. Sinks run after the lock is released, so two threads may reach sinks in the
        // opposite order.
        val entry = synchronized(lock) {
            val e = Entry(
                seq = nextSeq++,
                atMillis = System.currentTimeMillis(),
                level = level,
                kind = kind,
                code = code,
                message = message.take(MAX_MESSAGE),
                data = toJsonObject(data),
            )
            // When full, the oldest entry is dropped, but seq keeps counting. A cursor older than
            // every kept entry simply gets the oldest survivors, with no sign of the gap.
            if (ring.size == CAPACITY) ring.removeFirst()
            ring.addLast(e)
            lock.notifyAll()
            e
        }
        // Sinks are best-effort and run OUTSIDE the lock.
        for (sink in sinks) try { sink.write(entry) } catch (_: Exception) { /* best-effort */ }
        return entry
    }

    /** Convenience: a refused dispatch / denied protected surface / closed push gate (warn + refusal). */
    fun refusal(code: String, message: String, data: Map<String, Any?> = emptyMap()): Entry =
        log(Level.WARN, Kind.REFUSAL, code, message, data)

    /** Convenience: an unexpected / contract-break condition (error + fault). */
    fun fault(code: String, message: String, data: Map<String, Any?> = emptyMap()): Entry =
        log(Level.ERROR, Kind.FAULT, code, message, data)

    /** Convenience: process/scene lifecycle (info). */
    fun lifecycle(code: String, message: String, data: Map<String, Any?> = emptyMap()): Entry =
        log(Level.INFO, Kind.LIFECYCLE, code, message, data)

    /** Convenience: generic info with an explicit [kind]. */
    fun info(kind: String, code: String, message: String, data: Map<String, Any?> = emptyMap()): Entry =
        log(Level.INFO, kind, code, message, data)

    /** Entries with `seq > since`, oldest-first, at most [limit]. Never blocks. */
    fun since(since: Long, limit: Int = 500): List<Entry> = synchronized(lock) {
        // The limit is clamped to 1..CAPACITY, so a limit of 0 or below still returns up to one
        // entry.
        ring.asSequence().filter { it.seq > since }.take(limit.coerceIn(1, CAPACITY)).toList()
    }

    /**
     * Block up to [waitMs] (capped at 30 s) for entries with `seq > since`. Returns whatever
     * arrived (possibly empty on timeout).
     */
    fun awaitSince(since: Long, limit: Int, waitMs: Long): List<Entry> {
        // The wait is clamped to 0..30 000 ms. For example, 45 000 becomes 30 000, and a negative
        // wait returns at once with whatever is pending.
        val deadline = System.currentTimeMillis() + waitMs.coerceIn(0, 30_000)
        synchronized(lock) {
            while (true) {
                val pending = ring.asSequence().filter { it.seq > since }.take(limit.coerceIn(1, CAPACITY)).toList()
                val remaining = deadline - System.currentTimeMillis()
                if (pending.isNotEmpty() || remaining <= 0) return pending
                // The loop re-checks after every wake-up, so spurious or unrelated notifications
                // just wait again for the time left. Since remaining is always above zero here,
                // wait(0), which would block forever, is never called.
                lock.wait(remaining)
            }
        }
    }

    /** The highest assigned `seq` (0 before any entry) — handy as a starting cursor. */
    fun lastSeq(): Long = synchronized(lock) { nextSeq - 1 }

    /** JVM-test helper: clear the ring and reset the sequence. */
    fun clearForTest() = synchronized(lock) {
        ring.clear()
        // A cursor taken before the reset skips new entries until seq grows past it again.
        nextSeq = 1L
    }

    // --- value coercion ---

    private fun toJsonObject(data: Map<String, Any?>): JsonObject? {
        // An empty map yields null, so toJson leaves out the "data" key entirely.
        if (data.isEmpty()) return null
        return JsonObject(data.entries.associate { (k, v) -> k to toJsonElement(v) })
    }

    /**
     * Map keys are stringified, so keys that render the same collapse and the last one wins. Only
     * the fallback branch, including plain strings, is cut to MAX_VALUE chars; numbers and
     * booleans are kept whole.
     */
    private fun toJsonElement(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { (k, vv) -> "$k" to toJsonElement(vv) })
        is Iterable<*> -> JsonArray(v.map { toJsonElement(it) })
        else -> JsonPrimitive(v.toString().take(MAX_VALUE))
    }
}
