package dev.sytavex.player.shell.capture

import dev.sytavex.player.shell.json.SafeJson
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Incident evidence pinned out of the rolling ring: one directory per freeze under [dir], holding
 * the frozen window's spans (same files [CaptureRing] writes) plus a [META_NAME] sidecar (when /
 * why / which dark stretches overlapped inside that window). Kept separate from the ring, so the
 * ring keeps evicting without touching a written set.
 *
 * [freeze] moves the ring's own span files out ([CaptureRing.moveNewestTo]) rather than copying
 * them. [count] and [bytes] read the existing sets from disk.
 *
 * Freezes are debounced: one arriving within [DEBOUNCE_MS] of the previous returns the newest set's
 * id instead. Sets self-prune: over [maxAgeMs] old, or past [maxSets] / [maxTotalBytes] (oldest
 * first). Directory names are increasing ids; complete leftover `.tmp` sets are promoted, anything
 * else in [dir] is swept by [trim].
 */
class FrozenSets(
    private val dir: File,
    private val maxTotalBytes: () -> Long = { Long.MAX_VALUE },
    private val maxSets: Int = MAX_SETS,
    private val maxAgeMs: Long = 24 * 60 * 60 * 1000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** One on-disk set, as read back from its directory. */
    data class Set(
        val n: Long,
        val at: Long,
        val kind: String,
        val frames: List<CaptureRing.Frame>,
        val pauses: List<CaptureControl.Pause>,
    ) {
        val bytes: Long get() = frames.sumOf { it.cost }
    }

    init {
        dir.mkdirs()
        trim()
    }

    private var lastFreezeAt = Long.MIN_VALUE

    /**
     * Pin the ring's window plus [pauses] (the dark stretches inside it). Returns the new set's id,
     * or null if the set directory couldn't be created or renamed into place. Repeats within the
     * debounce, and freezes that moved no spans, return the newest existing id.
     */
    @Synchronized
    fun freeze(kind: String, ring: CaptureRing, pauses: List<CaptureControl.Pause>, maxBytes: Long): Long? {
        val now = clock()
        lastFreezeAt.let {
            // Only a forward gap under two seconds debounces; a clock that stepped backwards gives
            // a negative gap and freezes anyway. lastFreezeAt moves only once spans were taken, so
            // an empty freeze starts no debounce window.
            if (it != Long.MIN_VALUE && now - it in 0 until DEBOUNCE_MS) return numbers().lastOrNull()
        }
        // Ids continue from the highest surviving directory: with sets 3 and 7 left, the next is
        // 8. Once every set is gone, ids restart at 1.
        val next = (numbers().lastOrNull() ?: 0L) + 1
        val tmp = File(dir, "$next.tmp").also {
            it.deleteRecursively()
            if (!it.mkdirs()) return null
        }
        // The sidecar is written before any span moves, so every `.tmp` left holding spans also
        // has one, which lets trim promote it.
        File(tmp, META_NAME).writeText(
            buildJsonObject {
                put("at", now)
                put("kind", kind.take(63))
                put(
                    "pauses",
                    buildJsonArray {
                        for (p in pauses.takeLast(MAX_PAUSES)) {
                            add(
                                buildJsonObject {
                                    put("from", p.from)
                                    // An open pause is closed at the freeze time; read skips
                                    // pauses without a numeric `to`.
                                    put("to", p.to ?: now)
                                    p.reason?.let { put("reason", it) }
                                    p.endedBy?.let { put("endedBy", it) }
                                },
                            )
                        }
                    },
                )
            }.toString(),
        )
        val taken = ring.moveNewestTo(tmp, maxBytes)
        // Nothing was moved, so no set is made and the newest existing id (or null) is returned.
        if (taken.isEmpty()) {
            tmp.deleteRecursively()
            return numbers().lastOrNull()
        }
        lastFreezeAt = now
        val final = File(dir, "$next")
        if (!tmp.renameTo(final)) {
            tmp.deleteRecursively()
            return null
        }
        trim()
        return next
    }

    /** All frozen frames across sets, optionally bounded to [fromMs]..[toMs], time-ordered. */
    @Synchronized
    fun frames(fromMs: Long = 0, toMs: Long = 0): List<CaptureRing.Frame> =
        numbers().flatMap { read(it)?.frames ?: emptyList() }
            .filter { (fromMs <= 0 || it.at >= fromMs) && (toMs <= 0 || it.at <= toMs) }
            .sortedWith(compareBy({ it.at }, { it.seq }))

    /** The newest set, reassembled; null when no freeze has survived. */
    @Synchronized
    fun latest(): Set? = numbers().lastOrNull()?.let { read(it) }

    /** Surviving set count. */
    @Synchronized
    fun count(): Int = numbers().size

    /** Newest surviving set id. */
    @Synchronized
    fun latestNumber(): Long? = numbers().lastOrNull()

    /** Bytes the stores hold across all sets. */
    @Synchronized
    fun bytes(): Long = numbers().sumOf { bytesOf(it) }

    // Counts every file in the directory, sidecar included, rounded through CaptureRing.allocated,
    // so it can exceed Set.bytes.
    private fun bytesOf(n: Long): Long = File(dir, "$n").listFiles().orEmpty().sumOf { CaptureRing.allocated(it.length()) }

    /** Sweep leftover `.tmp` sets (promoted to a real set when they hold spans), enforce age then
     *  count/byte caps. Runs on open and after every successful freeze. */
    @Synchronized
    fun trim() {
        for (f in dir.listFiles().orEmpty()) {
            val n = f.name.removeSuffix(".tmp").toLongOrNull()
            // Only directories with purely numeric names count as sets; anything else is promoted
            // or deleted here.
            if (f.name.toLongOrNull() == null || !f.isDirectory) {
                // A freeze that died before its rename: if it has frozen.json and at least one
                // span that parses, promote the set; otherwise it gets swept.
                if (n != null && f.isDirectory && File(f, META_NAME).isFile) {
                    // If the rename fails, the leftover is swept like any other stray entry.
                    if (f.listFiles().orEmpty().any { CaptureRing.parse(it) != null } && f.renameTo(File(dir, "$n"))) continue
                }
                f.deleteRecursively()
            }
        }
        // A set's timestamp is persisted across restarts: past max age (or more than one minute
        // in the future) it is expired evidence.
        val now = clock()
        val live = ArrayDeque(
            numbers().filter { n ->
                val at = read(n)?.at
                // A set whose sidecar can't be read has no timestamp, so it counts as expired and
                // is deleted.
                at != null && now - at <= maxAgeMs && at <= now + CLOCK_SLACK_MS
            },
        )
        if (live.size != numbers().size) numbers().filter { it !in live }.forEach { File(dir, "$it").deleteRecursively() }

        val cap = maxTotalBytes()
        var total = live.sumOf { bytesOf(it) }
        // Oldest go first because numbers() sorts ascending. The byte cap never removes the last
        // set; only maxSets can.
        while (live.size > maxSets || (live.size > 1 && total > cap)) {
            val oldest = live.removeFirst()
            total -= bytesOf(oldest)
            File(dir, "$oldest").deleteRecursively()
        }
    }

    /** Drop every set. */
    @Synchronized
    fun clear() {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun numbers(): List<Long> =
        dir.listFiles()?.mapNotNull { it.name.toLongOrNull()?.takeIf { _ -> it.isDirectory } }?.sorted() ?: emptyList()

    private fun read(n: Long): Set? {
        val setDir = File(dir, "$n")
        // The sidecar must be under 1 MiB (1 shl 20 = 1,048,576 bytes); otherwise the set is
        // unreadable.
        val meta = File(setDir, META_NAME).takeIf { it.isFile && it.length() < 1 shl 20 } ?: return null
        val obj = (SafeJson.parse(meta.readText()) as? SafeJson.Result.Ok)?.element as? JsonObject ?: return null
        val at = (obj["at"] as? JsonPrimitive)?.longOrNull ?: return null
        // A missing or non-string kind reads back as "unknown" instead of failing the set.
        val kind = (obj["kind"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "unknown"
        val pauses = (obj["pauses"] as? JsonArray)
            ?.mapNotNull { e ->
                val o = e as? JsonObject ?: return@mapNotNull null
                CaptureControl.Pause(
                    from = (o["from"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null,
                    to = (o["to"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null,
                    reason = (o["reason"] as? JsonPrimitive)?.content,
                    endedBy = (o["endedBy"] as? JsonPrimitive)?.content,
                )
            } ?: emptyList()
        // Within one set, frames are ordered by seq only; frames() re-sorts across sets by time,
        // then seq.
        val frames = setDir.listFiles().orEmpty().mapNotNull { CaptureRing.parse(it) }.sortedBy { it.seq }
        return Set(n, at, kind, frames, pauses)
    }

    companion object {
        const val MAX_SETS = 500
        private const val DEBOUNCE_MS = 2_000L
        private const val META_NAME = "frozen.json"
        private const val MAX_PAUSES = 500
        private const val CLOCK_SLACK_MS = 60_000L
    }
}
