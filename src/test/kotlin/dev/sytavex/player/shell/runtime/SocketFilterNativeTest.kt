/*
 * Loads the native library, builds a filter program for the audited architecture, installs it in
 * this JVM, then probes socket creation and setsockopt on the current thread and on a new one. The
 * probes are followed by real Java sockets: loopback TCP still works and DatagramSocket fails.
 * sockets() lists open sockets in groups of four, and kind gives null for a plain file's
 * descriptor.
 */
package dev.sytavex.player.shell.runtime

import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Runs in a JVM of its own: once installed, the filter stays on that JVM. */
class SocketFilterNativeTest {
    /**
     * Decodes a packed Long from the native calls into an Answer that reports made or refused.
     */
    private fun answer(packed: Long) = SocketFilterRule.Answer.of(packed)

    @Test
    fun filterRefusesDatagramSocketsAndLeavesTcpAndUnixSocketsWorking() {
        System.loadLibrary(SocketFilterNative.LIBRARY)
        val arch = SocketFilterProgram.forAudit(SocketFilterNative.arch())!!
        // Before the install, the UDP probe succeeds, so the later refusals come from the filter.
        assertTrue(answer(SocketFilterNative.probe(2, 2, 0, false)).made)

        // The test requires install to return 0.
        assertEquals(0, SocketFilterNative.install(SocketFilterProgram.encode(SocketFilterProgram.build(arch))))

        // Each probe runs on the calling thread and on a newly started one, so the filter must
        // cover both.
        for (onNewThread in listOf(false, true)) {
            assertTrue(answer(SocketFilterNative.probe(2, 2, 0, onNewThread)).refused)   // UDP
            assertTrue(answer(SocketFilterNative.probe(10, 2, 17, onNewThread)).refused) // UDP over IPv6
            assertTrue(answer(SocketFilterNative.probe(2, 3, 1, onNewThread)).refused)   // raw ICMP
            assertTrue(answer(SocketFilterNative.probe(2, 1, 0, onNewThread)).made)      // TCP
            assertTrue(answer(SocketFilterNative.probe(1, 2, 0, onNewThread)).made)      // unix datagram
            assertTrue(answer(SocketFilterNative.setopt(1, 25, onNewThread)).refused)    // SO_BINDTODEVICE
            assertTrue(answer(SocketFilterNative.setopt(1, 9, onNewThread)).made)        // SO_KEEPALIVE
        }
        // Java's DatagramSocket constructor now fails with a SocketException.
        assertTrue(runCatching { DatagramSocket() }.exceptionOrNull() is SocketException)

        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Socket(InetAddress.getLoopbackAddress(), server.localPort).use { client ->
                server.accept().use { it.getOutputStream().write(42) }
                assertEquals(42, client.getInputStream().read())
            }
            // Each group of four has the family second, as 2 or 10 (the IPv4 and IPv6 values the
            // probes use), and the type third, as 1 (the TCP type). At least one such socket
            // exists while the loopback pair is open.
            val listed = SocketFilterNative.sockets()!!.toList().chunked(4)
            assertTrue(listed.any { it[2] == 1 && (it[1] == 2 || it[1] == 10) })
        }
        val file = File.createTempFile("not-a-socket", null)
        java.io.FileInputStream(file).use { input ->
            val fd = java.io.FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(input.fd)
            assertNull(SocketFilterNative.kind(fd))
        }
    }
}
