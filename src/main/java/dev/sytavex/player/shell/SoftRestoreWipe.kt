package dev.sytavex.player.shell

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.file.Files

// Clears this app's data after a Soft Restore was requested. The request is only a marker
// file; the wipe runs at a later start.
//
// What survives, on purpose:
//  - lib/ at the top of the data dir;
//  - the log directory inside files/;
//  - the marker, until everything else is gone.
object SoftRestoreWipe {

    private const val MARKER = "soft-restore.pending"

    // The log directory inside files/ is left in place.
    private const val LOGS = "logs"

    private val KEPT_AT_TOP = setOf("lib")

    /** Records a request: a marker, not an action. */
    fun request(context: Context) {
        val marker = File(context.filesDir, MARKER)
        marker.parentFile?.mkdirs()
        // Only the marker's existence is checked later; the timestamp is informational.
        marker.writeText(System.currentTimeMillis().toString())
    }

    /**
     * Runs the pending wipe, if one was requested. It never throws.
     *
     * @return how many bytes were reclaimed, or null when there was nothing to do or the
     * wipe failed.
     */
    fun runIfPending(base: Context): Long? = try {
        val root = base.dataDir
        // Built from dataDir, not filesDir, because File equality compares paths. It must match
        // the children listed from root for the check below to work.
        val files = File(root, "files")
        val marker = File(files, MARKER)
        // Without a marker nothing is touched.
        if (!marker.isFile) null else wipe(root, files, marker)
    } catch (_: Throwable) {
        // Leaving data in place is the recoverable outcome; a wipe that cannot start
        // must not take the whole process down with it.
        null
    }

    @Throws(IOException::class)
    internal fun wipe(data: File, files: File, marker: File): Long {
        var reclaimed = 0L
        for (child in data.listFiles().orEmpty()) {
            if (child.name in KEPT_AT_TOP) continue
            if (child == files) {
                // Everything here goes except the marker itself (still needed if a deletion
                // below is interrupted) and the log directory.
                for (entry in files.listFiles().orEmpty()) {
                    // Matched by name, so any entry called logs survives, file or directory.
                    if (entry == marker || entry.name == LOGS) continue
                    reclaimed += remove(entry)
                }
            } else {
                // An IOException here ends the wipe with the marker still in place, so the next
                // start tries again.
                reclaimed += remove(child)
            }
        }
        // Last, once the rest is gone: the marker is the only record of a request that has
        // not been carried out yet.
        marker.delete()
        return reclaimed
    }

    /** Removes one entry and returns the payload bytes it held. */
    @Throws(IOException::class)
    private fun remove(entry: File): Long {
        // A symlink is deleted, never followed: it may be pointing out of the data dir
        // entirely, and what it leads to is not ours to take.
        if (Files.isSymbolicLink(entry.toPath())) {
            Files.deleteIfExists(entry.toPath())
            return 0L
        }
        val bytes = if (entry.isDirectory) {
            // Children go first, so each directory is empty by the time it is deleted. Only file
            // lengths count; directories add nothing.
            entry.listFiles().orEmpty().sumOf { remove(it) }
        } else {
            entry.length()
        }
        entry.delete()
        return bytes
    }
}
