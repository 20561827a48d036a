package dev.sytavex.player.shell.capture

import java.io.File
import java.time.Instant
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Writes a zip:
 *
 * ```
 * index.json          type:"capture-bundle", time range, frame index, pauses, log sources
 * frames/000001.jpg   video frames (JPEG)
 * logs/<name>
 * ```
 *
 * index and log entries are deflated at the default level;
 * JPEGs are STORED — re-deflating them costs CPU and gains nothing.
 */
object CaptureBundle {

    /** Size ceiling for a snapshot zip. */
    const val DEFAULT_MAX_BYTES: Long = 60L * 1024 * 1024
    /** Estimated per-frame zip overhead (local header + name). */
    private const val PER_FRAME_OVERHEAD: Long = 400
    /** Hard cap on frames packed into one bundle. */
    const val MAX_FRAMES: Int = 20_000
    /** Only the newest pauses up to this count go into the index. */
    const val MAX_PAUSES: Int = 2_000

    class Log(val name: String, val source: String, val file: File)

    data class Result(
        val frames: Int,
        val bytes: Long,
        val from: Long,
        val to: Long,
        val truncated: Boolean,
    )

    /**
     * @param out destination file.
     * @param frames frames to pack, OLDEST first. Dropped from the OLD end if
     *        the budget is exceeded — the bundle always keeps the most recent
     *        frames.
     */
    fun write(
        out: File,
        frames: List<CaptureRing.Frame>,
        pauses: List<CaptureControl.Pause>,
        logs: List<Log>,
        from: Long,
        to: Long,
        frozen: Boolean,
        reason: String,
        maxBytes: Long = DEFAULT_MAX_BYTES,
    ): Result {
        val logBytes = logs.sumOf { it.file.length() }
        /**
         * Frames get what is left after the log sizes and a 64 KiB reserve for the index and entry
         * headers. With the default 60 MiB and 2 MiB of logs, that leaves 59,331,584 bytes. If the
         * logs alone exceed the ceiling, the budget goes negative and no frames are kept.
         */
        val budgetForFrames = maxBytes - logBytes - 64 * 1024

        // Keep the newest frames that fit.
        val kept = ArrayList<CaptureRing.Frame>()
        var used = 0L
        for (f in frames.asReversed()) {
            val cost = f.bytes + PER_FRAME_OVERHEAD
            val present = f.file.isFile
            // This stops at the first present frame that does not fit rather than skipping it, so
            // the kept frames are always one unbroken run ending at the newest.
            if (present && (used + cost > budgetForFrames || kept.size >= MAX_FRAMES)) break
            // Frames whose file is gone are skipped without using budget or a slot.
            if (present) {
                used += cost
                kept.add(f)
            }
        }
        /**
         * Restores oldest-first order so entry numbers rise with capture time.
         */
        kept.reverse()

        /**
         * Only frames present on disk are counted, so missing files alone never mark the bundle
         * truncated.
         */
        val truncated = kept.size < frames.count { it.file.isFile }
        val index = index(kept, pauses, logs, from, to, frozen, reason)

        ZipOutputStream(out.outputStream().buffered(64 * 1024)).use { zos ->
            // index + logs are deflated at the default level; frames are already
            // JPEG, so they are STORED instead.
            zos.setLevel(Deflater.DEFAULT_COMPRESSION)
            zos.putNextEntry(ZipEntry("index.json"))
            zos.write(index.toString().toByteArray(Charsets.UTF_8))
            zos.closeEntry()

            // The level applies only to entries started after this call.
            zos.setLevel(Deflater.NO_COMPRESSION)
            kept.forEachIndexed { i, f ->
                zos.putNextEntry(ZipEntry(frameName(i)))
                f.file.inputStream().use { it.copyTo(zos, 64 * 1024) }
                zos.closeEntry()
            }

            zos.setLevel(Deflater.DEFAULT_COMPRESSION)
            for (log in logs) {
                zos.putNextEntry(ZipEntry("logs/${log.name}"))
                log.file.inputStream().use { it.copyTo(zos, 64 * 1024) }
                zos.closeEntry()
            }
        }
        /**
         * This is the real size of the closed zip, not the estimate used for budgeting.
         */
        return Result(kept.size, out.length(), from, to, truncated)
    }

    /**
     * Index 0 maps to frames/000001.jpg. The index and the zip entries both use this, so their
     * names match.
     */
    private fun frameName(i: Int) = "frames/%06d.jpg".format(i + 1)

    fun index(
        frames: List<CaptureRing.Frame>,
        pauses: List<CaptureControl.Pause>,
        logs: List<Log>,
        from: Long,
        to: Long,
        frozen: Boolean,
        reason: String,
    ): JsonObject = buildJsonObject {
        put("type", "capture-bundle")
        put("v", 1)
        put("from", iso(from))
        put("to", iso(to))
        put("frozen", frozen)
        put("reason", reason)
        putJsonArray("frames") {
            frames.forEachIndexed { i, f ->
                add(buildJsonObject {
                    put("file", frameName(i))
                    put("at", iso(f.at))
                    put("width", f.width)
                    put("height", f.height)
                    put("bytes", f.bytes)
                    if (f.masked > 0) put("masked", f.masked)
                })
            }
        }
        if (pauses.isNotEmpty()) putJsonArray("pauses") {
            // Only the newest MAX_PAUSES pauses; an open pause ends at `to`.
            pauses.takeLast(MAX_PAUSES).forEach { p ->
                add(buildJsonObject {
                    put("from", iso(p.from))
                    // A pause with no end is closed at the bundle's own end time.
                    put("to", iso(p.to ?: to))
                    p.reason?.let { put("reason", it.take(CaptureControl.MAX_REASON)) }
                    p.endedBy?.let { put("endedBy", it) }
                })
            }
        }
        putJsonArray("logs") {
            logs.forEach { log ->
                add(buildJsonObject {
                    put("file", "logs/${log.name}")
                    put("source", log.source)
                    put("bytes", log.file.length())
                })
            }
        }
    }

    private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
}
