package dev.sytavex.player.shell.ipc

import dev.sytavex.player.shell.capture.CaptureUnavailable
import dev.sytavex.player.shell.pkg.SlotStore
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.JsonObject

/**
 * The platform's side of the shell ↔ host seam: the broker reports,
 * the host answers.
 */
public interface ShellHost {
    /** The persisted render slots. */
    public val slots: SlotStore

    public fun visitorSessionActive(): Boolean

    public fun stateJson(): JsonObject

    /**
     * A fresh frame: the image bytes plus its metadata object. Throws
     * [CaptureUnavailable] when no frame can be taken.
     */
    @Throws(CaptureUnavailable::class, InterruptedException::class)
    public fun liveFrame(maxSide: Int, quality: Int, maxBytes: Int): Pair<ByteArray, JsonObject>

    /** A screenshot file plus its metadata object. */
    @Throws(CaptureUnavailable::class, InterruptedException::class)
    public fun screenshot(): Pair<File, JsonObject>

    public fun reload(): Boolean

    public fun ready(): Boolean

    /**
     * Takes and returns a String, unlike the methods built on JsonObject, and may fail with
     * IOException.
     */
    @Throws(IOException::class)
    public fun showPairing(json: String?): String?

    public fun hidePairing()

    /** Restores the host; a host that cannot be restored throws [UnsupportedOperationException]. */
    public fun softRestore(): JsonObject? = throw UnsupportedOperationException("this host cannot be restored")

    /**
     * Apply a Preset; [json] is the whole preset object. A host that takes
     * none throws [UnsupportedOperationException].
     */
    public fun applyPreset(json: JsonObject): JsonObject = throw UnsupportedOperationException("this host takes no Preset")

    /**
     * Takes and answers with a String, like showPairing, faultRaised and setContentState.
     */
    public fun setAnalytics(json: String?): String?

    /** A structured, caught fault. */
    public fun faultRaised(json: String?): String?

    /** Push the playback content state the host holds. */
    public fun setContentState(json: String?): String?

    public fun activeSlotChanged(cause: String)

    /** Removes Package [id] from every slot, with its storage and content state; false when nothing went. */
    public fun remove(id: String): Boolean

    /** The log file restricted to `[fromMs,toMs]`. */
    @Throws(IOException::class, InterruptedException::class)
    public fun collectLogs(fromMs: Long, toMs: Long): File?

    public fun updatePending(
        version: String?,
        deadlineSeconds: Long?,
    )

    /**
     * A diagnostic capture for `[fromMs,toMs]`: the capture file and its
     * metadata, optionally including logs.
     */
    @Throws(CaptureUnavailable::class, InterruptedException::class)
    public fun exportCapture(
        fromMs: Long,
        toMs: Long,
        frozen: Boolean,
        includeLogs: Boolean,
    ): Pair<File, JsonObject>
}
