/*
 * Declares static JNI functions that are implemented in the native library named by LIBRARY. That
 * library must be loaded before any of these functions is called.
 */
package dev.sytavex.player.shell.runtime

/** JNI bindings to the native [LIBRARY] library. */
object SocketFilterNative {
    const val LIBRARY = "usherfilter"

    @JvmStatic
    external fun probe(family: Int, type: Int, protocol: Int, onNewThread: Boolean): Long

    @JvmStatic
    external fun setopt(level: Int, optname: Int, onNewThread: Boolean): Long

    @JvmStatic
    external fun sockets(): IntArray?

    @JvmStatic
    external fun kind(fd: Int): IntArray?

    @JvmStatic
    external fun arch(): Int

    @JvmStatic
    external fun install(program: ByteArray): Int
}
