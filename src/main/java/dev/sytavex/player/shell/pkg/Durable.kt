package dev.sytavex.player.shell.pkg

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

object Durable {
    /** False turns off flushing to storage (fsync); for tests only. */
    @Volatile
    var force: Boolean = true

    /** Flushes a file's data to storage. */
    fun syncFile(file: File) {
        // Opened without CREATE, so the file must already exist.
        FileChannel.open(file.toPath(), StandardOpenOption.WRITE)
            .use { if (force) it.force(true) }
    }

    /** Flushes a directory's entries to storage; errors are ignored. */
    fun syncDir(dir: File) {
        // Errors are swallowed, so a directory sync never fails the caller.
        try {
            FileChannel.open(dir.toPath(), StandardOpenOption.READ)
                .use { if (force) it.force(true) }
        } catch (_: Exception) {
            // The directory did not open or flush; the error is ignored.
        }
    }

    /** Writes bytes to a file, replacing its content, and flushes them to storage if force is set. */
    fun writeSynced(file: File, bytes: ByteArray) {
        FileChannel.open(
            file.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING,
        ).use { ch ->
            val buf = ByteBuffer.wrap(bytes)
            // write may take only part of the buffer, so loop until it is drained.
            while (buf.hasRemaining()) ch.write(buf)
            if (force) ch.force(true)
        }
    }

    /** Renames atomically, replacing an existing file. */
    fun rename(from: File, to: File) {
        // ATOMIC_MOVE throws rather than falling back to copy-and-delete. The parent entry is not
        // synced here; call syncDir for that.
        Files.move(
            from.toPath(), to.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
        )
    }

    /** Copies input to out while computing SHA-256; throws TooLarge when there are more than maxBytes bytes. */
    fun copyHashing(input: InputStream, out: OutputStream, maxBytes: Long): Copied {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // Checked before writing the chunk, so out never gets more than maxBytes. Exactly
            // maxBytes is allowed. Earlier chunks stay written when this throws.
            if (total > maxBytes) throw TooLarge(maxBytes)
            md.update(buf, 0, n)
            out.write(buf, 0, n)
        }
        return Copied(total, hex(md.digest()))
    }

    /** A file's SHA-256 as a hex string. */
    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return hex(md.digest())
    }

    fun sha256(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        for (b in bytes) {
            // Masking reads the byte as unsigned: -1 becomes 255, which is "ff".
            val v = b.toInt() and 0xFF
            append(HEX[v ushr 4])
            append(HEX[v and 0x0F])
        }
    }

    private const val HEX = "0123456789abcdef"

    class TooLarge(val limit: Long) : Exception("more than $limit bytes")
    data class Copied(val bytes: Long, val sha256: String)
}
