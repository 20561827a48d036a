package dev.sytavex.player.shell.capture

import java.io.File
import java.io.IOException

/**
 * A ring of frame files in [dir], bounded by allocated bytes, by age and by frame count.
 *
 * Each frame is one file whose name carries its metadata, so the ring is rebuilt from a directory
 * listing on open; entries that do not parse are deleted. All public methods synchronize on the
 * ring, and file I/O happens under its monitor so the index always matches what is on disk.
 */
class CaptureRing(
    private val dir: File,
    maxBytes: Long,
    maxAgeMs: Long,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    data class Frame(
        val seq: Long,
        /** Wall-clock time at capture. */
        val at: Long,
        val width: Int,
        val height: Int,
        val masked: Int,
        /** Length of the frame's data in bytes. */
        val bytes: Long,
        val file: File,
    ) {
        /** Bytes *allocated* on the filesystem — what the byte bound actually budgets. */
        val cost: Long get() = allocated(bytes)
    }

    data class Counters(
        val written: Long = 0,
        val writtenBytes: Long = 0,
        val evictedForBytes: Long = 0,
        val evictedForAge: Long = 0,
        /** Frames refused for being empty or larger than the whole byte bound. */
        val refusedTooLarge: Long = 0,
        /** Writes or renames that failed; the temp file is removed and the frame is lost. */
        val writeFailed: Long = 0,
        val removedAtStart: Long = 0,
        /** Frames handed out by [CaptureRing.moveNewestTo]. */
        val movedOut: Long = 0,
        val maxBytesSeen: Long = 0,
        val maxAgeSeenMs: Long = 0,
    )

    private val frames = ArrayDeque<Frame>()
    /**
     * This is the sum of allocated costs, not of data lengths.
     */
    private var total = 0L
    private var nextSeq = 1L
    private var maxBytes = maxBytes
    private var maxAgeMs = maxAgeMs
    private var counters: Counters = Counters()

    init {
        open()
    }

    @Synchronized
    fun counters(): Counters = counters

    /** Allocated bytes on disk. */
    @Synchronized
    fun bytes(): Long = total

    @Synchronized
    fun count(): Int = frames.size

    @Synchronized
    fun oldestAt(): Long? = frames.firstOrNull()?.at

    @Synchronized
    fun setBounds(maxBytes: Long, maxAgeMs: Long) {
        this.maxBytes = maxBytes
        this.maxAgeMs = maxAgeMs
        trimLocked(clock())
    }

    /**
     * Writes one frame: temp file, then rename, so an interrupted write never leaves a file under
     * a frame name. Returns null when the frame is empty or larger than the whole byte bound, or
     * when writing fails. `length` lets the caller hand over an oversized array without a copy.
     */
    @Synchronized
    fun write(at: Long, width: Int, height: Int, masked: Int, data: ByteArray, length: Int = data.size): Frame? {
        // The allocated size is what counts against the bound. For example, 5000 bytes rounds up
        // to 8192 and then gains one block, giving 12288.
        val cost = allocated(length.toLong())
        // Since cost is never above maxBytes past this check, the eviction loop below always ends
        // with room for the frame.
        if (length <= 0 || cost > maxBytes) {
            counters = counters.copy(refusedTooLarge = counters.refusedTooLarge + 1)
            return null
        }

        val now = clock()
        trimLocked(now)
        // The count check uses >= so the new frame still fits under MAX_FRAMES. Evictions for
        // either bound are counted as byte evictions.
        while (frames.isNotEmpty() && (total + cost > maxBytes || frames.size >= MAX_FRAMES)) {
            evictOldest()
            counters = counters.copy(evictedForBytes = counters.evictedForBytes + 1)
        }

        // The sequence number is taken before the write, so a failed write leaves a gap in the
        // numbering.
        val seq = nextSeq++
        val file = File(dir, name(seq, at, width, height, masked))
        // There is one fixed temp name, and writes are serialized by the monitor. A leftover temp
        // file does not parse, so open deletes it.
        val temp = File(dir, TEMP_NAME)
        try {
            temp.outputStream().use { it.write(data, 0, length) }
            if (!temp.renameTo(file)) throw IOException("rename failed")
        } catch (e: IOException) {
            temp.delete()
            counters = counters.copy(writeFailed = counters.writeFailed + 1)
            return null
        }

        val frame = Frame(seq, at, width, height, masked, length.toLong(), file)
        frames += frame
        total += cost
        counters = counters.copy(
            written = counters.written + 1,
            writtenBytes = counters.writtenBytes + length,
            maxBytesSeen = maxOf(counters.maxBytesSeen, total),
        )
        // Age is measured from the oldest frame still held, after this frame is added.
        counters = counters.copy(maxAgeSeenMs = maxOf(counters.maxAgeSeenMs, now - frames.first().at))
        return frame
    }

    /** Applies the age, byte and count bounds now. */
    @Synchronized
    fun trim() = trimLocked(clock())

    /** Frames inside a window, oldest first; a bound of 0 or less is open. */
    @Synchronized
    fun frames(fromMs: Long = 0, toMs: Long = 0): List<Frame> = frames.filter {
        (fromMs <= 0 || it.at >= fromMs) && (toMs <= 0 || it.at <= toMs)
    }

    /**
     * Moves the newest frames whose allocated size fits within [maxBytes] into [folder]. The
     * frames actually moved come back, oldest first. Older frames stay in the ring.
     */
    @Synchronized
    fun moveNewestTo(folder: File, maxBytes: Long): List<Frame> {
        var used = 0L
        // If even the newest frame does not fit, this stays at size and nothing is moved.
        var firstKept = frames.size
        for (i in frames.indices.reversed()) {
            // The loop stops at the first frame that does not fit, so the moved frames are always
            // a contiguous run of the newest.
            if (used + frames[i].cost > maxBytes) break
            used += frames[i].cost
            firstKept = i
        }

        // This is copied because subList is a view and frames is cleared below. Frames whose
        // rename fails are newer, so appending them keeps the ring oldest first.
        val kept = ArrayList<Frame>(frames.subList(0, firstKept))
        val moved = ArrayList<Frame>()
        for (frame in frames.subList(firstKept, frames.size)) {
            val target = File(folder, frame.file.name)
            if (frame.file.renameTo(target)) {
                moved += frame.copy(file = target)
            } else if (frame.file.isFile) {
                // Never drop a frame that is still on disk. It keeps its place in the ring and
                // the next clip picks it up.
                kept += frame
            }
        }
        frames.clear()
        frames.addAll(kept)
        // Recomputed from scratch because frames whose file vanished are in neither list and drop
        // out here.
        total = kept.sumOf { it.cost }
        counters = counters.copy(movedOut = counters.movedOut + moved.size)
        return moved
    }

    @Synchronized
    fun clear() {
        while (frames.isNotEmpty()) evictOldest()
    }

    private fun open() {
        dir.mkdirs()
        var removed = 0L
        // A null listing is treated as empty. Directories, empty files and unparseable names are
        // all deleted.
        val found = dir.listFiles()?.mapNotNull { file ->
            val frame = file.takeIf { it.isFile && it.length() > 0 }?.let { parse(it) }
            if (frame == null) {
                file.deleteRecursively()
                removed++
            }
            frame
        }.orEmpty().sortedBy { it.seq }

        for (frame in found) {
            frames += frame
            total += frame.cost
        }
        // Numbering continues past the highest sequence found, so new names never collide with
        // kept files.
        nextSeq = maxOf(nextSeq, (found.lastOrNull()?.seq ?: 0L) + 1)
        removed += frames.size.let { before ->
            trimLocked(clock())
            before - frames.size
        }
        // Frames trimmed while opening count as removed at start, not as evictions.
        counters = counters.copy(evictedForBytes = 0, evictedForAge = 0, removedAtStart = removed)
    }

    /**
     * The age, byte and count bounds. A frame dated far in the future — a clock that jumped
     * forward and was set right again — would otherwise outlive the age bound, so those are
     * dropped too.
     */
    private fun trimLocked(now: Long) {
        // Frames are ordered by sequence, not by time, so a future-dated frame can sit anywhere.
        // It is removed by filtering rather than from the front.
        if (frames.any { it.at > now + CLOCK_SLACK_MS }) {
            val sane = frames.filter { it.at <= now + CLOCK_SLACK_MS }
            for (frame in frames) if (frame.at > now + CLOCK_SLACK_MS) frame.file.delete()
            counters = counters.copy(evictedForAge = counters.evictedForAge + (frames.size - sane.size))
            frames.clear()
            frames.addAll(sane)
            total = sane.sumOf { it.cost }
        }
        // Only the front is checked. Eviction stops at the first frame within the age bound, even
        // if a later frame is older.
        while (frames.isNotEmpty() && now - frames.first().at > maxAgeMs) {
            evictOldest()
            counters = counters.copy(evictedForAge = counters.evictedForAge + 1)
        }
        // This uses > because no frame is being added here, unlike the check in write.
        while (frames.isNotEmpty() && (total > maxBytes || frames.size > MAX_FRAMES)) {
            evictOldest()
            counters = counters.copy(evictedForBytes = counters.evictedForBytes + 1)
        }
    }

    /**
     * Callers check isNotEmpty first, because removeFirst throws on an empty deque.
     */
    private fun evictOldest() {
        val frame = frames.removeFirst()
        frame.file.delete()
        total -= frame.cost
    }

    companion object {
        /** The filesystem block size the ring budgets with. */
        const val BLOCK = 4096L

        /** Bytes a frame of [bytes] is budgeted to occupy on disk: rounded up to whole blocks,
         *  plus one block. */
        fun allocated(bytes: Long): Long = (bytes + BLOCK - 1) / BLOCK * BLOCK + BLOCK

        /** A name that carries everything the timeline needs, so it can be rebuilt from a
         *  directory listing without reading a single frame. */
        fun name(seq: Long, at: Long, width: Int, height: Int, masked: Int): String =
            "f-%012d-%d-%dx%d-m%d.jpg".format(seq, at, width, height, masked)

        fun parse(file: File): Frame? {
            val m = NAME.matchEntire(file.name) ?: return null
            return Frame(
                seq = m.groupValues[1].toLong(),
                at = m.groupValues[2].toLong(),
                width = m.groupValues[3].toInt(),
                height = m.groupValues[4].toInt(),
                masked = m.groupValues[5].toInt(),
                bytes = file.length(),
                file = file,
            )
        }

        // Bounded digit counts, not `\d+`, so every group parses as a Long or Int.
        private val NAME = Regex("^f-(\\d{1,18})-(\\d{1,18})-(\\d{1,5})x(\\d{1,5})-m(\\d{1,4})\\.jpg$")

        private const val TEMP_NAME = "writing.tmp"

        /** Upper bound on the number of frames in the ring, whatever their size. */
        const val MAX_FRAMES = 20_000

        /** How far ahead of the wall clock a frame may be dated before we stop believing its date. */
        private const val CLOCK_SLACK_MS = 60_000L
    }
}
