package dev.sytavex.player.shell.runtime

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/**
 * A stream that will read at most [limit] bytes.
 *
 * Used to bound responses read into memory. When [truncate] is true, reading past the limit
 * returns -1 (EOF), otherwise it throws; a non-zero [deadline] (epoch millis) makes reads fail
 * once it has passed. [onClose] runs after the wrapped stream is closed.
 */
class SizeLimitedStream(
    input: InputStream,
    private val limit: Long,
    private val truncate: Boolean = false,
    private val deadline: Long = 0L,
    private val onClose: () -> Unit,
) : FilterInputStream(input) {

    private var seen = 0L

    private fun late() {
        if (deadline != 0L && System.currentTimeMillis() > deadline) {
            throw IOException("response took too long")
        }
    }

    override fun read(): Int {
        late()
        // Checked before reading, so exactly limit bytes pass and only a later read is refused or
        // ends.
        if (seen >= limit) return if (truncate) -1 else throw IOException("response larger than $limit bytes")
        val b = super.read()
        if (b >= 0) seen++
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        late()
        if (seen >= limit) return if (truncate) -1 else throw IOException("response larger than $limit bytes")
        // Clamped to what remains: with limit 100 and 90 seen, a 64-byte read asks for 10.
        val n = super.read(b, off, minOf(len.toLong(), limit - seen).toInt())
        if (n > 0) seen += n
        return n
    }

    /**
     * onClose runs even when closing the wrapped stream throws.
     */
    override fun close() { try { super.close() } finally { onClose() } }
}
