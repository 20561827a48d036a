/*
 * Keeps capture telemetry: five parallel ring buffers hold each recorded capture's copy, encode,
 * write and total milliseconds and byte size, beside outcome counters. record fills one slot per
 * buffer at a shared cursor, toJson summarises the filled slots, and reset rewinds the cursor and
 * counters.
 */
package dev.sytavex.player.shell.capture

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Timing/volume telemetry for the frame pipeline. Every skipped, dropped or
// failed capture increments a reason counter; every capture that ran is recorded
// into a rolling window, summarised (p50/p95/max/mean) as a numeric JSON object.
class CaptureStats(private val capacity: Int = 2000) {

    /**
     * The same index in each of these arrays belongs to one capture.
     */
    private val copyMs = FloatArray(capacity)
    private val encodeMs = FloatArray(capacity)
    private val writeMs = FloatArray(capacity)
    private val totalMs = FloatArray(capacity)
    private val bytes = FloatArray(capacity)
    private var next = 0
    /**
     * Counts valid slots, capped at capacity; since slots fill from 0, the first filled entries
     * are always the valid ones.
     */
    private var filled = 0

    var captured = 0L
        private set
    var skippedNotResumed = 0L
    var skippedPaused = 0L
    var skippedDisabled = 0L
    var droppedBusy = 0L
    var failed = 0L

    // Live-session counters, reported alongside the others.
    var liveFrames = 0L
    var liveWithheld = 0L

    @Synchronized
    fun record(copy: Double, encode: Double, write: Double, total: Double, size: Int) {
        copyMs[next] = copy.toFloat()
        encodeMs[next] = encode.toFloat()
        writeMs[next] = write.toFloat()
        totalMs[next] = total.toFloat()
        bytes[next] = size.toFloat()
        // With capacity 2000, slot 1999 wraps to 0 and the oldest sample is overwritten.
        next = (next + 1) % capacity
        if (filled < capacity) filled += 1
        captured += 1
    }

    @Synchronized
    fun reset() {
        // Buffer contents stay but become unreachable, since summaries read only the first filled
        // slots.
        next = 0
        filled = 0
        captured = 0
        skippedNotResumed = 0
        skippedPaused = 0
        skippedDisabled = 0
        droppedBusy = 0
        failed = 0
        liveFrames = 0
        liveWithheld = 0
    }

    @Synchronized
    fun toJson(): JsonObject = buildJsonObject {
        put("samples", filled)
        put("captured", captured)
        put("skippedNotResumed", skippedNotResumed)
        put("skippedPaused", skippedPaused)
        put("skippedDisabled", skippedDisabled)
        put("droppedBusy", droppedBusy)
        put("failed", failed)
        put("liveFrames", liveFrames)
        put("liveWithheld", liveWithheld)
        put("copyMs", summary(copyMs))
        put("encodeMs", summary(encodeMs))
        put("writeMs", summary(writeMs))
        put("totalMs", summary(totalMs))
        put("frameBytes", summary(bytes))
    }

    private fun summary(values: FloatArray): JsonObject {
        // Copies before sorting so the ring order is left intact.
        val slice = values.copyOf(filled)
        slice.sort()
        return buildJsonObject {
            put("p50", at(slice, 0.5))
            put("p95", at(slice, 0.95))
            put("max", at(slice, 1.0))
            put("mean", if (filled == 0) 0.0 else round(slice.sum().toDouble() / filled))
        }
    }

    private fun at(sorted: FloatArray, pct: Double): Double {
        if (filled == 0) return 0.0
        // Truncates: with 10 samples, p95 gives index 8 and pct 1.0 gives index 9, the maximum.
        val idx = ((filled - 1) * pct).toInt()
        return round(sorted[idx].toDouble())
    }

    /**
     * Rounds to two decimals, so 3.14159 becomes 3.14.
     */
    private fun round(v: Double): Double = Math.round(v * 100.0) / 100.0
}
