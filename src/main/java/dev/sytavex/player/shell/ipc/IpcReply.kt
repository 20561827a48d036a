package dev.sytavex.player.shell.ipc

import java.io.File
import kotlinx.serialization.json.JsonObject

/**
 * An answer over IPC: either ok, with an optional JSON body, file or inline bytes, or refused,
 * with an error that says what went wrong.
 */
class IpcReply(
  val ok: Boolean,
  val json: String? = null,
  val error: String? = null,
  val file: File? = null,
  val bytes: ByteArray? = null,
) {
  companion object {
    // The error crosses a Binder, so it is capped.
    private const val MAX_ERROR_CHARS = 4_000

    fun ok(json: JsonObject? = null, file: File? = null) = IpcReply(true, json?.toString(), null, file)

    /** Bytes carried inline in the reply; empty or more than 128 KiB is refused. */
    fun okBytes(json: JsonObject?, bytes: ByteArray): IpcReply =
      if (bytes.size > 131072 || bytes.isEmpty()) {
        refused("the Shell made ${bytes.size} bytes, which a reply cannot carry")
      } else {
        IpcReply(true, json?.toString(), bytes = bytes)
      }

    /**
     * Refusal is a value. It is capped, so that no answer can be built large enough to hurt the
     * bus that carries it.
     */
    fun refused(error: String): IpcReply = IpcReply(false, error = error.take(MAX_ERROR_CHARS))
  }
}
