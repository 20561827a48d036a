package dev.sytavex.player.shell.log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Own-process rotating diagnostic log. Two files on disk:
 * - `shell.log` is the current file or does not exist.
 * - `shell.log.1` is optional and is the immediately older file.
 *
 * When a line would push a non-empty current file past [maxFileBytes],
 * the current file becomes the older one and a fresh file starts.
 *
 * One writer thread drains a bounded queue; callers only [append] to it.
 * When the queue is full the line is dropped and the loss is counted,
 * folded into the next line that gets through.
 *
 * Collection ([collect]) streams the lines of both files
 * ([shell.log.1, shell.log] in time order, restricted to `[fromMs,toMs]`).
 * A line's stamp is inclusive at both bounds.
 */
public class LogFile(
    private val dir: File,
    private val maxFileBytes: Long = 1024L * 1024L,
    startWriter: Boolean = true,
) {
    private val current = File(dir, NAME)
    private val older = File(dir, "$NAME.1")

    // Holds finished lines (String) and flush requests (CountDownLatch).
    private val queue = ArrayBlockingQueue<Any>(QUEUE)
    /**
     * Only the part of the count that was actually folded into a line is subtracted, so drops
     * counted between the get and the subtraction are kept.
     */
    private val dropped = AtomicInteger(0)

    // Guarded by this object's lock.
    private var out: FileOutputStream? = null
    private var size = 0L

    init {
        dir.mkdirs()
        if (startWriter) {
            // A single daemon writer keeps lines in queue order and does not hold the process open
            // at exit.
            Thread({ while (true) drain(queue.take()) }, "shell-log").apply {
                isDaemon = true
                start()
            }
        }
    }

    /**
     * Queue one finished JSON-object line stamped [atMillis]. Never blocks;
     * drops (counted) when the queue is full rather than backing callers up.
     * A pending drop count is folded into the line; the count is subtracted
     * back only when that offer succeeds, so an overflow cannot lose it.
     */
    public fun append(
        atMillis: Long,
        json: String,
    ) {
        val d = dropped.get()
        // Fold the loss into the line it rides: splice droppedBefore before
        // the closing brace.
        val folded = if (d > 0) json.dropLast(1) + ",\"droppedBefore\":" + d + "}" else json
        // json must start with '{' and end with '}'. For atMillis 5 and {"a":1} with 3 drops, the
        // line becomes {"t":5,"a":1,"droppedBefore":3}.
        val line = LINE_PREFIX + atMillis + "," + folded.substring(1)
        if (queue.offer(line)) {
            if (d > 0) dropped.addAndGet(-d)
        } else {
            dropped.incrementAndGet()
        }
    }

    /** Block (bounded) until the writer has drained everything queued so far. */
    @Throws(InterruptedException::class)
    public fun flush(timeoutMs: Long = 2000) {
        val latch = CountDownLatch(1)
        // When the queue is full this returns without waiting. A timed-out await also just
        // returns.
        if (!queue.offer(latch)) return
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /** Drain everything queued on the calling thread. */
    @Throws(IOException::class)
    public fun drainForTest() {
        while (true) {
            val item = queue.poll() ?: return
            drain(item)
        }
    }

    /**
     * Stream [fromMs,toMs] (0 = unbounded) from both files to [to], at most
     * [maxBytes]; returns the bytes written. Flushes the open stream first.
     */
    @Synchronized
    public fun collect(
        fromMs: Long,
        toMs: Long,
        to: OutputStream,
        maxBytes: Long = 2L * maxFileBytes,
    ): Long {
        out?.flush()
        // Read the whole retention window first, apply the byte cap from the
        // NEWEST end (the recent lines survive a truncated collection), then
        // emit in time order.
        val window = ArrayList<String>()
        for (f in listOf(older, current)) {
            if (!f.isFile) continue
            f.bufferedReader().useLines { seq ->
                for (line in seq) {
                    // Lines without a leading numeric "t" stamp are skipped. A bound of 0 or less
                    // leaves that side open.
                    val t = timeOf(line) ?: continue
                    if (fromMs > 0 && t < fromMs) continue
                    if (toMs > 0 && t > toMs) continue
                    window.add(line)
                }
            }
        }
        var budget = maxBytes
        var start = window.size
        // The budget is spent from the newest line backwards, and the first line that does not fit
        // ends the window. With budget 100 and lines costing 40 each, the two newest are kept,
        // since the third needs 40 but only 20 remain.
        for (i in window.indices.reversed()) {
            // The cost includes the newline, matching what is written below.
            val cost = window[i].toByteArray().size + 1L
            if (cost > budget) {
                start = i + 1
                break
            }
            budget -= cost
            start = i
        }
        var written = 0L
        for (i in start until window.size) {
            val b = (window[i] + "\n").toByteArray()
            to.write(b)
            written += b.size
        }
        return written
    }

    /** Total bytes currently on disk (current + rotated). */
    @Synchronized
    public fun bytes(): Long = current.length() + older.length()

    private fun drain(item: Any) {
        if (item is CountDownLatch) {
            // The queue is FIFO, so every line queued before this latch has already been written
            // when it counts down.
            synchronized(this) { out?.flush() }
            item.countDown()
            return
        }
        // This shares the lock with collect, so a rotation never happens while files are being
        // read.
        synchronized(this) {
            var line = item as String
            // An oversized line is replaced by a short marker that keeps its
            // stamp and its length.
            if (line.length > MAX_LINE) {
                val t = timeOf(line) ?: 0L
                line = LINE_PREFIX + t + ",\"code\":\"log-line-too-long\",\"chars\":" + line.length + "}"
            }
            val b = (line + "\n").toByteArray()
            try {
                if (out == null) {
                    // When the stream is (re)opened, size is read back from the file on disk, so
                    // the cap counts bytes written earlier.
                    size = current.length()
                    out = FileOutputStream(current, true)
                }
                // The size > 0 check lets a single line larger than maxFileBytes go into an empty
                // file instead of rotating on every line. For example, with 1 MiB as the cap,
                // 1,048,500 bytes already written and a 100-byte line, the file rotates.
                if (size + b.size > maxFileBytes && size > 0) {
                    out?.close()
                    older.delete()
                    current.renameTo(older)
                    out = FileOutputStream(current, false)
                    size = 0
                }
                out?.write(b)
                size += b.size
            } catch (_: Exception) {
                // Persistence is best-effort; a dead stream is
                // reopened on the next line, never fatal.
                runCatching { out?.close() }
                // A null stream makes the next line reopen the file and re-read its size.
                out = null
            }
        }
    }

    /**
     * This expects lines written as {"t":<millis>,… and returns null for anything else.
     */
    private fun timeOf(line: String): Long? {
        if (!line.startsWith(LINE_PREFIX)) return null
        val comma = line.indexOf(',', LINE_PREFIX.length)
        if (comma < 0) return null
        return line.substring(LINE_PREFIX.length, comma).toLongOrNull()
    }

    public companion object {
        /** The current log file name. */
        public const val NAME: String = "shell.log"

        private const val QUEUE = 2000
        private const val LINE_PREFIX = "{\"t\":"

        /** Longest line written as is; longer ones are replaced by a marker. */
        private const val MAX_LINE = 16 * 1024
    }
}
