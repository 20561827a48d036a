package dev.sytavex.player.shell.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.PixelCopy
import android.view.Window
import dev.sytavex.player.shell.display.Turned
import dev.sytavex.player.shell.log.LogFile
import dev.sytavex.player.shell.log.ShellLog
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The Shell's Capture Buffer: a rolling record of what the Shell's window
 * shows, grabbed with PixelCopy at the configured interval, masked, turned
 * upright, JPEG-compressed and held locally in a ring.
 *
 * Besides the ring it serves screenshots, Live View frames, frozen sets and
 * export bundles. Everything runs on one dedicated background thread.
 */
class CaptureBuffer(
    cacheDir: File,
    private val settings: () -> CaptureSettings,
    private val logFile: LogFile?,
) {
    private val base = File(cacheDir, "capture")
    private val outDir = File(base, "out")

    private val thread = HandlerThread("capture").apply { start() }
    private val handler = Handler(thread.looper)

    private lateinit var ring: CaptureRing
    private lateinit var frozen: FrozenSets

    val control = CaptureControl { settings().pauseLimitMs }
    val stats = CaptureStats()

    /** What the page says is to be covered; consulted before a Live View frame is sent. */
    val covering = Covering()

    private var nextOut = 1

    /** The stage image the last grab returned, kept for reuse as grab target. */
    private var frameBitmap: Bitmap? = null
    private var busySince = 0L

    /** The live stream's copy target, kept apart from the Capture Buffer's own. */
    private var liveBitmap: Bitmap? = null
    private var liveBusySince = 0L

    // The upright-turn targets, one for the ring's frames and one for Live View frames.
    private var frameUpright: Bitmap? = null
    private var liveUpright: Bitmap? = null

    /**
     * The stage's quarter-turn as last reported by the renderer. Every frame
     * leaves the Capture Buffer turned back by this amount, so it reads as
     * the user saw the app.
     */
    @Volatile
    var quarters = 0

    /** The window being captured; null while there is none to copy. */
    @Volatile
    var window: Window? = null

    /**
     * These sizes are used for black cards and masks until the first successful copy.
     */
    private var lastWidth = 1920
    private var lastHeight = 1080

    /** Opens the ring and the frozen sets on the handler thread and starts the capture cycle. */
    fun start() {
        handler.post {
            val s = settings()
            ring = CaptureRing(File(base, "ring"), s.maxBytes, s.maxAgeMs)
            // The frozen limit is read through a lambda, so it follows later settings. With
            // maxBytes of 50 MB, frozen sets may hold 150 MB.
            frozen = FrozenSets(File(base, "frozen"), { settings().maxBytes * FROZEN_RINGS })
            // Exports are cleared at start.
            outDir.deleteRecursively() // exports do not outlive the session
            outDir.mkdirs()
            val c = ring.counters()
            ShellLog.lifecycle(
                "capture-start",
                "Capture Buffer opened",
                mapOf(
                    "frames" to ring.count(),
                    "bytes" to ring.bytes(),
                    "removedAtStart" to c.removedAtStart,
                    "frozenSets" to frozen.count(),
                ),
            )
            tick()
        }
    }

    /**
     * Moves the live ring into long-term storage as one set of frames plus
     * the recorded pauses.
     */
    fun freeze(kind: String) {
        handler.post {
            // The count before freezing, minus the count after, gives the number of frames moved
            // into the set.
            val before = ring.count()
            // The pauses are taken over all time, and the set keeps whatever of them overlaps its
            // frames.
            val seq = frozen.freeze(kind, ring, control.pauses(0L, Long.MAX_VALUE), settings().maxBytes)
            ShellLog.lifecycle(
                "capture-frozen", "Capture Buffer frozen",
                mapOf("fault" to kind, "set" to seq, "frames" to before - ring.count()),
            )
        }
    }

    /** One capture cycle; the next one is scheduled before anything else. */
    private fun tick() {
        val s = settings()
        // Scheduling the next cycle before any check means an early return or a throw further down
        // still keeps the cycle running. The interval never drops below 100 ms.
        handler.postDelayed({ tick() }, s.intervalMs.coerceAtLeast(CaptureSettings.MIN_INTERVAL_MS))
        // Bounds are applied again every cycle, so a settings change takes effect without a
        // restart.
        ring.setBounds(s.maxBytes, s.maxAgeMs)
        if (!s.enabled) {
            stats.skippedDisabled++
            return
        }
        val w = window
        if (w == null) {
            stats.skippedNotResumed++
            return
        }
        if (control.isPaused) {
            stats.skippedPaused++
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Only one ring grab is in flight at a time. A newer tick is dropped while the older one
        // is under STUCK_MS old. Past that, the grab is counted as failed and its bitmap is let
        // go, so the next grab does not share a target with a request that may still complete.
        if (busySince != 0L) {
            if (now - busySince < STUCK_MS) {
                stats.droppedBusy++ // the previous grab is still in flight
                return
            }
            stats.failed++ // it never came back; start over
            frameBitmap = null
        }
        busySince = now
        // The turn is read once, before the copy, so the grab is turned back by the amount that
        // was in force when it was taken, even if the renderer reports a new turn mid-flight.
        val turned = quarters
        val wallAt = System.currentTimeMillis()
        val monoAt = System.nanoTime()
        val target = s.longestSidePx

        val sent = copy(w, target, frameBitmap) { source ->
            busySince = 0L
            if (source == null) {
                stats.failed++
                return@copy
            }
            frameBitmap = source
            val afterCopy = System.nanoTime()
            if (control.isPaused) { // the pause may have begun mid-grab
                stats.skippedPaused++
                return@copy
            }
            // Masks are painted before the turn because their rects are in window coordinates,
            // which match the unturned grab.
            val masks = paintMasks(source, w)
            val up = upright(source, turned, frameUpright)
            // When no turn is needed, upright returns the source itself. Storing that here would
            // make the next turned frame draw the grab onto its own bitmap.
            if (up !== source) frameUpright = up
            // encodeBuffer is shared with encodeLive. Both only run on the handler thread, so they
            // never interleave.
            encodeBuffer.reset() // reuse one buffer across cycles: no per-frame alloc
            up.compress(Bitmap.CompressFormat.JPEG, s.jpegQuality, encodeBuffer)
            val afterEncode = System.nanoTime()
            // array() is the whole backing array, which is usually longer than the JPEG, so the
            // length is passed along with it.
            ring.write(wallAt, up.width, up.height, masks, encodeBuffer.array(), encodeBuffer.size())
            val afterWrite = System.nanoTime()
            stats.record(
                (afterCopy - monoAt) / 1e6,
                (afterEncode - afterCopy) / 1e6,
                (afterWrite - afterEncode) / 1e6,
                (afterWrite - monoAt) / 1e6,
                encodeBuffer.size(),
            )
        }
        // When the copy was never requested, no callback will come to clear the busy mark, so it
        // is cleared here.
        if (!sent) {
            busySince = 0L
            stats.failed++
        }
    }

    /** A bitmap of the given size: [reuse] while it still fits, a new one otherwise. */
    private fun reusable(reuse: Bitmap?, w: Int, h: Int): Bitmap {
        // Screenshots and black cards recycle their bitmaps, so a recycled one is never handed out
        // again.
        if (reuse != null && reuse.width == w && reuse.height == h && !reuse.isRecycled) {
            return reuse
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    }

    private fun copy(window: Window, targetLongestSide: Int, reuse: Bitmap?, done: (Bitmap?) -> Unit): Boolean {
        // peekDecorView does not create a decor. No decor or a zero size means there is nothing to
        // copy, and false tells the caller that no callback will follow.
        val decor = window.peekDecorView() ?: return false
        val w = decor.width
        val h = decor.height
        if (w <= 0 || h <= 0) {
            return false
        }
        // The last real size is kept for black cards while paused and for masks when the decor is
        // gone.
        lastWidth = w
        lastHeight = h
        val (tw, th) = scaled(w, h, targetLongestSide)
        val bitmap = reusable(reuse, tw, th)
        return try {
            // The callback is delivered on the handler, so done runs on the capture thread like
            // everything else.
            PixelCopy.request(window, bitmap, { result ->
                done(if (result == PixelCopy.SUCCESS) bitmap else null)
            }, handler)
            true
        } catch (e: IllegalArgumentException) { // window gone between check and copy
            false
        }
    }

    private fun scaled(w: Int, h: Int, longestSide: Int): Pair<Int, Int> {
        // A window is never enlarged, because the scale is capped at 1. For example, 1920x1080 at
        // 1280 gives a scale of 0.667 and 1280x720. Each side is kept at least 1 pixel.
        val scale = minOf(1.0, longestSide.toDouble() / maxOf(w, h))
        return maxOf(1, (w * scale).roundToInt()) to maxOf(1, (h * scale).roundToInt())
    }

    /**
     * Turns a raw stage grab to match what the user sees: the renderer draws
     * the stage turned by [quarters] quarter-turns, so the grab is turned
     * back. Bitmap [reuse] serves as the rotation target when its size
     * matches, so a steady stream of frames at one size allocates nothing.
     */
    private fun upright(src: Bitmap, quarters: Int, reuse: Bitmap?): Bitmap {
        // This folds any count into 0..3, for example -1 to 3 and 5 to 1.
        val q = ((quarters % 4) + 4) % 4
        if (q == 0) {
            return src
        }
        val (w, h) = Turned.stageSize(src.width, src.height, q)
        val dst = reusable(reuse, w, h)
        turnMatrix.reset()
        // Rotating about the origin moves the image into negative coordinates, and each
        // translation moves it back. For q=1, a point (x, y) goes to (y, -x), so it is shifted
        // down by the source width.
        turnMatrix.postRotate(-90f * q)
        when (q) {
            1 -> turnMatrix.postTranslate(0f, src.width.toFloat())
            2 -> turnMatrix.postTranslate(src.width.toFloat(), src.height.toFloat())
            else -> turnMatrix.postTranslate(src.height.toFloat(), 0f)
        }
        Canvas(dst).drawBitmap(src, turnMatrix, null)
        return dst
    }

    private val turnMatrix = Matrix()

    /** The turned stage's size at [longestSide]. */
    private fun uprightSize(longestSide: Int): Pair<Int, Int> {
        val (w, h) = Turned.stageSize(lastWidth, lastHeight, quarters)
        return scaled(w, h, longestSide)
    }

    /**
     * Window-coordinate masks over a grab of the window: each mask's rect
     * times the grab-per-window-pixel ratio, floored/ceiled outward so a
     * mask can over-cover by a pixel, never under-cover. Returns how many
     * were applied.
     */
    private fun paintMasks(bitmap: Bitmap, window: Window): Int = paint(bitmap, window, control.masks())

    private fun paint(bitmap: Bitmap, window: Window, masks: List<CaptureControl.Rect>): Int {
        if (masks.isEmpty()) return 0
        val decor = window.peekDecorView()
        // The ratio is grab pixels per window pixel. With a 1920 window and a 1280 grab, rx is
        // 0.667, so a mask from 100 to 301 covers 66 to 201. The divisor is never below 1.
        val ww = (decor?.width ?: lastWidth).coerceAtLeast(1)
        val wh = (decor?.height ?: lastHeight).coerceAtLeast(1)
        val rx = bitmap.width.toFloat() / ww
        val ry = bitmap.height.toFloat() / wh
        val canvas = Canvas(bitmap)
        for (mask in masks) {
            canvas.drawRect(
                floor(mask.left * rx),
                floor(mask.top * ry),
                ceil(mask.right * rx),
                ceil(mask.bottom * ry),
                maskPaint,
            )
        }
        return masks.size
    }

    private val maskPaint = Paint().apply { color = Color.BLACK }

    /**
     * Takes one screenshot on the handler thread and waits for it up to
     * [timeoutMs].
     *
     * @throws CaptureUnavailable when the shell cannot show a frame.
     */
    @Throws(CaptureUnavailable::class, InterruptedException::class)
    fun screenshot(timeoutMs: Long = 15_000): Shot {
        val result = CompletableFuture<Shot>()
        // Looking for a window to copy takes at most half the budget, capped at WINDOW_WAIT_MS.
        val deadline = SystemClock.elapsedRealtime() + minOf(WINDOW_WAIT_MS, timeoutMs / 2)
        val attempt = object : Runnable {
            override fun run() {
                try {
                    val s = settings() // read live, like the stream: a setting change takes on the very next frame
                    val at = System.currentTimeMillis()
                    if (control.isPaused) {
                        // Paused: no grab at all. A black card stands in, in
                        // the turned stage's shape.
                        val (w, h) = uprightSize(s.screenshotLongestSidePx)
                        // writeShot recycles this card after writing it.
                        val black = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
                        result.complete(writeShot(black, s.screenshotJpegQuality, at, CaptureControl.STATE_PAUSED))
                        return
                    }
                    val w = window
                    val turned = quarters
                    if (w != null) {
                        // A screenshot gets its own target instead of reusing one, because
                        // writeShot recycles it.
                        val sent = copy(w, s.screenshotLongestSidePx, null) { source ->
                            try {
                                if (source == null) {
                                    throw CaptureUnavailable("the system refused to copy the window")
                                }
                                if (control.isPaused) {
                                    source.eraseColor(Color.BLACK)
                                }
                                // Pause is tested first, so a paused shot is not masked.
                                // paintMasks runs only as the second condition, which is what
                                // paints the masks.
                                val pauseState = when {
                                    control.isPaused -> CaptureControl.STATE_PAUSED
                                    paintMasks(source, w) > 0 -> CaptureControl.STATE_MASKED
                                    else -> CaptureControl.STATE_OK
                                }
                                val out = upright(source, turned, null)
                                // The turned copy replaces the grab, so the grab is recycled now.
                                // writeShot recycles the turned copy.
                                if (out !== source) {
                                    source.recycle()
                                }
                                result.complete(writeShot(out, s.screenshotJpegQuality, at, pauseState))
                            } catch (e: Exception) {
                                result.completeExceptionally(e)
                            }
                        }
                        if (sent) {
                            return // the copy's callback completes the result
                        }
                    }
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        throw CaptureUnavailable(
                            if (w == null) "the Shell's window is not showing" else "the Shell's window has nothing to copy yet",
                        )
                    }
                    // The same runnable is posted again, so each attempt rereads settings, pause
                    // and window.
                    handler.postDelayed(this, WINDOW_RETRY_MS)
                } catch (e: Exception) {
                    result.completeExceptionally(e)
                }
            }
        }
        handler.post(attempt)
        return await(result, timeoutMs, "the screenshot")
    }

    private fun writeShot(bitmap: Bitmap, quality: Int, at: Long, pauseState: String): Shot {
        // nextOut names both shots and bundles, and outDir is emptied at start, so names are
        // unique within a session.
        val file = File(outDir, "shot-${nextOut++}.jpg")
        outDir.mkdirs()
        FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) }
        val shot = Shot(file, bitmap.width, bitmap.height, at, file.length(), pauseState)
        bitmap.recycle()
        return shot
    }

    /**
     * One frame of the Live View stream, taken on the handler thread.
     *
     * While paused a black card is sent instead of a grab. Unlike a
     * [screenshot], a grab whose covering the page does not tell in time is
     * withheld. The JPEG quality steps down until the frame fits [maxBytes].
     *
     * @throws CaptureUnavailable whenever no frame can be sent.
     */
    @Throws(CaptureUnavailable::class, InterruptedException::class)
    fun liveFrame(longestSide: Int, quality: Int, maxBytes: Int, timeoutMs: Long = LIVE_TIMEOUT_MS): LiveShot {
        // Requests are clamped rather than refused. For example, a side of 4000 becomes 1280 and a
        // budget of 1 KiB becomes 8 KiB.
        val side = longestSide.coerceIn(LIVE_MIN_SIDE, LIVE_MAX_SIDE)
        val jpegQuality = quality.coerceIn(LIVE_MIN_QUALITY, LIVE_MAX_QUALITY)
        val budget = maxBytes.coerceIn(LIVE_MIN_BYTES, LIVE_MAX_BYTES)
        val result = CompletableFuture<LiveShot>()
        handler.post {
            val at = System.currentTimeMillis()
            try {
                if (control.isPaused) {
                    val (w, h) = uprightSize(side)
                    val black = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
                    val shot = encodeLive(black, jpegQuality, budget, at, CaptureControl.STATE_PAUSED)
                    // The card is not kept, so it is recycled once encoded.
                    black.recycle()
                    result.complete(shot)
                    return@post
                }
                val w = window ?: throw CaptureUnavailable("the Shell's window is not showing")
                val turned = quarters
                val tickStart = SystemClock.elapsedRealtime()
                // Live frames are droppable: a grab still in flight displaces nothing.
                if (liveBusySince != 0L) {
                    if (tickStart - liveBusySince < STUCK_MS) {
                        throw CaptureUnavailable("the frame before this one is still being made")
                    }
                    liveBitmap = null // it never came back; start over
                }
                liveBusySince = tickStart
                // The live stream copies into its own target, so a ring grab and a live grab can
                // be in flight together.
                val started = copy(w, side, liveBitmap) { source ->
                    if (source == null) {
                        liveBusySince = 0L
                        result.completeExceptionally(CaptureUnavailable("the system refused to copy the window"))
                        return@copy
                    }
                    liveBitmap = source
                    release(source, w, turned, tickStart, SystemClock.elapsedRealtime(), at, jpegQuality, budget, result)
                }
                if (!started) {
                    liveBusySince = 0L
                    throw CaptureUnavailable("the Shell's window has nothing to copy yet")
                }
            } catch (e: Exception) {
                result.completeExceptionally(e)
            }
        }
        return await(result, timeoutMs, "the Live View frame")
    }

    /**
     * The buffer starts at 256 KiB and grows if a frame needs more, and it keeps that size across
     * resets.
     */
    private class ExposedBuffer : ByteArrayOutputStream(256 shl 10) {
        fun array(): ByteArray = buf
    }

    private val encodeBuffer = ExposedBuffer()

    /** Paints the verdict's masks and encodes, or fails: the live stream never shows an unpainted grab. */
    private fun release(
        source: Bitmap,
        window: Window,
        turned: Int,
        tickStart: Long,
        copyDone: Long,
        at: Long,
        quality: Int,
        budget: Int,
        result: CompletableFuture<LiveShot>,
    ) {
        try {
            // While the verdict is Wait, the grab is held and polled every COVER_POLL_MS. The busy
            // mark stays set the whole time, so other live requests fail as busy until this one
            // ends.
            when (val verdict = covering.verdict(tickStart, copyDone)) {
                is Covering.Verdict.Wait -> {
                    // The wait is measured from the copy's end. At 1500 ms with 25 ms polls, that
                    // is about 60 tries.
                    if (SystemClock.elapsedRealtime() - copyDone >= COVER_WAIT_MS) {
                        stats.liveWithheld++
                        throw CaptureUnavailable("the page did not say in time what is to be covered; the frame is not sent")
                    }
                    handler.postDelayed(
                        { release(source, window, turned, tickStart, copyDone, at, quality, budget, result) },
                        COVER_POLL_MS,
                    )
                    return
                }
                is Covering.Verdict.Cover -> {
                    // Pause is checked again here, because it may have begun during the grab or
                    // the wait.
                    val state = if (control.isPaused) {
                        source.eraseColor(Color.BLACK)
                        CaptureControl.STATE_PAUSED
                    } else if (verdict.all) {
                        // Everything is to be covered: the whole frame goes black.
                        source.eraseColor(Color.BLACK)
                        CaptureControl.STATE_MASKED
                    } else {
                        // Using + rather than || means both the page's rects and the control's
                        // masks are always painted.
                        val painted = paint(source, window, verdict.rects) + paintMasks(source, window)
                        if (painted > 0) CaptureControl.STATE_MASKED else CaptureControl.STATE_OK
                    }
                    // The busy mark is cleared before encoding. If the encode throws, the catch
                    // below clears it as well.
                    liveBusySince = 0L
                    val out = upright(source, turned, liveUpright)
                    if (out !== source) liveUpright = out
                    result.complete(encodeLive(out, quality, budget, at, state))
                }
            }
        } catch (e: Exception) {
            liveBusySince = 0L
            result.completeExceptionally(e)
        }
    }

    @Throws(CaptureUnavailable::class)
    private fun encodeLive(bitmap: Bitmap, quality: Int, budget: Int, at: Long, state: String): LiveShot {
        // The quality steps down by 15 until the frame fits. From 80 that is 80, 65, 50, 35, 20,
        // and then the frame is refused.
        var q = quality
        while (true) {
            encodeBuffer.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, q, encodeBuffer)
            if (encodeBuffer.size() <= budget) break
            if (q <= LIVE_MIN_QUALITY) {
                throw CaptureUnavailable("the frame is larger than a Live View frame may be")
            }
            q = maxOf(LIVE_MIN_QUALITY, q - LIVE_QUALITY_STEP)
        }
        stats.liveFrames++
        return LiveShot(encodeBuffer.toByteArray(), bitmap.width, bitmap.height, at, state)
    }

    /**
     * Builds an export bundle. Runs on the handler thread (it reads the
     * ring, the control log and writes files); the caller waits on it.
     */
    @Throws(CaptureUnavailable::class, InterruptedException::class)
    fun export(fromMs: Long, toMs: Long, frozen: Boolean, includeLogs: Boolean, timeoutMs: Long = 60_000): Export {
        val result = CompletableFuture<Export>()
        handler.post {
            try {
                val now = System.currentTimeMillis()
                val frames: List<CaptureRing.Frame>
                val from: Long
                val to: Long
                val pauses: List<CaptureControl.Pause>
                val floor: Long
                if (frozen) {
                    val set = this@CaptureBuffer.frozen.latest()
                        ?: throw CaptureUnavailable("nothing has been frozen: no Fault since the Shell's cache was last cleared")
                    // A bound of zero or less means no limit on that side.
                    frames = set.frames.filter { (fromMs <= 0 || it.at >= fromMs) && (toMs <= 0 || it.at <= toMs) }
                    to = if (toMs > 0) minOf(toMs, set.at) else set.at
                    // Without a start, the range begins at the first frame, or at its end when
                    // there are no frames.
                    from = if (fromMs > 0) minOf(fromMs, to) else frames.firstOrNull()?.at ?: to
                    pauses = set.pauses.filter { (it.to ?: to) >= from && it.from <= to }
                    // A frozen set's log reaches at least ten minutes back from its end. For
                    // example, a set ending at T with a start of T-2 min gives a log from T-10
                    // min.
                    floor = minOf(from, to - LOG_LEAD_MS)
                } else {
                    // Frozen and live frames are merged. seq breaks ties between frames with the
                    // same time.
                    frames = (this@CaptureBuffer.frozen.frames(fromMs, toMs) + ring.frames(fromMs, toMs))
                        .sortedWith(compareBy({ it.at }, { it.seq }))
                    to = if (toMs > 0) minOf(toMs, now) else now
                    from = if (fromMs > 0) minOf(fromMs, to) else frames.firstOrNull()?.at ?: to
                    pauses = control.pauses(from, to)
                    floor = from
                }

                outDir.mkdirs()
                val n = nextOut++
                var logTemp: File? = null
                val logs = mutableListOf<CaptureBundle.Log>()
                if (includeLogs) {
                    val file = logFile
                    if (file != null) {
                        file.flush()
                        logTemp = File(outDir, "log-$n.txt")
                        FileOutputStream(logTemp).use { out -> file.collect(floor, if (frozen) 0L else to, out) }
                        logs += CaptureBundle.Log(LogFile.NAME, "shell", logTemp)
                    }
                }
                val zip = File(outDir, "bundle-$n.zip")
                val meta = try {
                    CaptureBundle.write(zip, frames, pauses, logs, from, to, frozen, if (frozen) "fault" else "command")
                } finally {
                    // The temporary log copy is deleted whether or not the bundle was written.
                    logTemp?.delete()
                }
                result.complete(Export(zip, meta))
            } catch (e: Exception) {
                result.completeExceptionally(e)
            }
        }
        return await(result, timeoutMs, "the capture bundle")
    }

    /** The settings, ring, frozen sets and costs as JSON, read on the handler thread. */
    @Throws(CaptureUnavailable::class, InterruptedException::class)
    fun statsJson(timeoutMs: Long = 5_000): JsonObject {
        val result = CompletableFuture<JsonObject>()
        handler.post {
            try {
                val s = settings()
                val now = System.currentTimeMillis()
                val c = ring.counters()
                result.complete(
                    buildJsonObject {
                        put(
                            "settings",
                            buildJsonObject {
                                put("enabled", s.enabled)
                                put("intervalMs", s.intervalMs)
                                put("longestSidePx", s.longestSidePx)
                                put("jpegQuality", s.jpegQuality)
                                put("maxBytes", s.maxBytes)
                                put("maxAgeMs", s.maxAgeMs)
                                put("pauseLimitMs", s.pauseLimitMs)
                            },
                        )
                        put(
                            "ring",
                            buildJsonObject {
                                put("frames", ring.count())
                                put("bytes", ring.bytes())
                                put("oldestAgeMs", ring.oldestAt()?.let { now - it })
                                put("written", c.written)
                                put("writtenBytes", c.writtenBytes)
                                put("evictedForBytes", c.evictedForBytes)
                                put("evictedForAge", c.evictedForAge)
                                put("refusedTooLarge", c.refusedTooLarge)
                                put("writeFailed", c.writeFailed)
                                put("removedAtStart", c.removedAtStart)
                                put("movedToFrozen", c.movedOut)
                                put("maxBytesSeen", c.maxBytesSeen)
                                put("maxAgeSeenMs", c.maxAgeSeenMs)
                            },
                        )
                        put(
                            "frozen",
                            buildJsonObject {
                                put("sets", frozen.count())
                                put("bytes", frozen.bytes())
                                put("latest", frozen.latestNumber())
                            },
                        )
                        put("cost", stats.toJson())
                        put("captureState", control.state())
                        put("masks", control.masks().size)
                        put("logBytes", logFile?.bytes() ?: 0L)
                    },
                )
            } catch (e: Exception) {
                result.completeExceptionally(e)
            }
        }
        return await(result, timeoutMs, "the capture statistics")
    }

    /** Deletes every held frame, frozen set and counter. */
    fun reset() {
        handler.post {
            ring.clear()
            frozen.clear()
            stats.reset()
            val s = settings()
            // A fresh ring starts with the current settings' bounds.
            ring = CaptureRing(File(base, "ring"), s.maxBytes, s.maxAgeMs)
        }
    }

    @Throws(CaptureUnavailable::class, InterruptedException::class)
    private fun <T> await(result: CompletableFuture<T>, timeoutMs: Long, what: String): T =
        try {
            result.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: ExecutionException) {
            // A CaptureUnavailable reaches the caller unchanged. Any other cause is reported by
            // its class name only.
            throw (e.cause as? CaptureUnavailable
                ?: CaptureUnavailable("$what failed: ${e.cause?.javaClass?.simpleName}"))
        } catch (e: TimeoutException) {
            // The message states the limit in whole seconds, for example 4000 ms as 4 seconds.
            throw CaptureUnavailable("$what was not ready within ${timeoutMs / 1000} seconds")
        }

    class Shot(val file: File, val width: Int, val height: Int, val at: Long, val bytes: Long, val captureState: String)

    /** One frame of the Live View stream as JPEG, held in memory. */
    class LiveShot(val jpeg: ByteArray, val width: Int, val height: Int, val at: Long, val captureState: String)
    class Export(val file: File, val result: CaptureBundle.Result)

    companion object {
        /** A grab not back after this long is taken as lost. */
        private const val STUCK_MS = 10_000L

        /** The delay between a screenshot's attempts to find a window to copy. */
        private const val WINDOW_RETRY_MS = 100L

        /** The longest a screenshot looks for a window to copy before failing instead. */
        private const val WINDOW_WAIT_MS = 5_000L

        /** How far before a frozen set's start its exported log begins. */
        private const val LOG_LEAD_MS = 10 * 60 * 1000L

        /** Frozen sets may hold this many rings' worth of bytes. */
        private const val FROZEN_RINGS = 3L

        /** A Cover that said Wait resolves within this or the frame is withheld. */
        const val COVER_WAIT_MS = 1_500L

        const val COVER_POLL_MS = 25L

        /** Live frame clamps. */
        const val LIVE_MIN_SIDE = 160
        const val LIVE_MAX_SIDE = 1280
        const val LIVE_MIN_QUALITY = 20
        const val LIVE_MAX_QUALITY = 80
        const val LIVE_MIN_BYTES = 8 * 1024
        const val LIVE_MAX_BYTES = 96 * 1024

        /** Quality steps down by this while a live frame is too large. */
        const val LIVE_QUALITY_STEP = 15

        /**
         * This leaves room for the 1500 ms cover wait plus a copy and an encode.
         */
        const val LIVE_TIMEOUT_MS = 4_000L
    }
}
