package dev.sytavex.player.shell.log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Short-lived collection files created by log export, kept in [dir]
 * and removed by [clear].
 */
public class LogExports(private val dir: File) {
    /** Delete every prior collection file; returns how many. */
    public fun clear(): Int {
        var deleted = 0
        // listFiles gives null when the directory is missing or unreadable, and then nothing is
        // deleted.
        dir.listFiles { f -> f.isFile && f.name.startsWith(PREFIX) && f.name.endsWith(SUFFIX) }?.forEach {
            if (it.delete()) deleted++
        }
        return deleted
    }

    /**
     * Write a fresh collection file via [write]'s byte callback and return
     * it. A failed write deletes the partial file before rethrowing.
     */
    @Throws(IOException::class)
    public fun make(write: (OutputStream) -> Unit): File {
        // Checking isDirectory again after mkdirs fails covers a directory made concurrently by
        // someone else.
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
            throw IOException("the cache directory could not be made")
        }
        // Each name is unique and carries PREFIX and SUFFIX, so parallel exports never collide and
        // clear() finds them all.
        val file = File.createTempFile(PREFIX, SUFFIX, dir)
        try {
            FileOutputStream(file).use { write(it) }
        } catch (e: IOException) {
            file.delete()
            throw e
        } catch (e: RuntimeException) {
            file.delete()
            throw e
        }
        return file
    }

    /** The common exports path: flush the log, collect the window into a fresh file. */
    @Throws(IOException::class, InterruptedException::class)
    public fun make(
        log: LogFile,
        fromMs: Long,
        toMs: Long,
    ): File {
        // Flushing first puts lines appended before this call on disk before they are read.
        log.flush()
        return make { log.collect(fromMs, toMs, it) }
    }

    public companion object {
        public const val PREFIX: String = "shell-log-"
        public const val SUFFIX: String = ".jsonl"
    }
}
