/*
 * Opens outbound connections either directly over sockets or, when Fence.required is set, through
 * lookups and descriptors obtained from Fence. resolve and connect branch on that flag, and
 * connect wraps either kind of channel in a Connection whose half-close and close actions drop any
 * failure. https returns an HttpsURLConnection routed through a single-use loopback CONNECT proxy,
 * so the request reaches the address the caller chose rather than one looked up from the URL host.
 * Proxy sessions and the client-to-target copy run on one shared pool of daemon threads.
 */
package dev.sytavex.player.shell.runtime

import android.net.InetAddresses
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.io.Closeable
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

object Upstream {
    class Connection(
        val input: InputStream,
        val output: OutputStream,
        private val halfClose: () -> Unit,
        private val closer: () -> Unit,
    ) : Closeable {
        /**
         * Exceptions from the half-close action are swallowed, so callers can invoke this after
         * the peer is already gone.
         */
        fun shutdownOutput() {
            runCatching(halfClose)
        }

        override fun close() {
            runCatching(closer)
        }
    }

    /**
     * A cached pool starts threads as tunnels need them, and daemon threads do not keep the
     * process alive.
     */
    private val threads: ExecutorService =
        Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "upstream").apply { isDaemon = true }
        }

    fun resolve(host: String): Array<InetAddress> {
        if (!Fence.required) return InetAddress.getAllByName(host)
        // Under the fence, numeric literals are parsed locally with no lookup, and only names go
        // to Fence.resolve.
        return if (InetAddresses.isNumericAddress(host)) {
            arrayOf(InetAddresses.parseNumericAddress(host))
        } else {
            Fence.resolve(host)
        }
    }

    fun connect(
        address: InetAddress,
        port: Int,
        timeoutMs: Int,
    ): Connection {
        if (!Fence.required) {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(address, port), timeoutMs)
            } catch (exception: Exception) {
                // The unconnected socket is closed before rethrowing, so a refused or timed-out
                // connect does not leave it open.
                runCatching { socket.close() }
                throw exception
            }
            return Connection(
                socket.getInputStream(),
                socket.getOutputStream(),
                socket::shutdownOutput,
                socket::close,
            )
        }
        val pipe = Fence.open(address, port, timeoutMs)
        val descriptor = pipe.fileDescriptor
        // Both streams share one descriptor, and the half-close shuts only the write side with
        // SHUT_WR.
        return Connection(
            FileInputStream(descriptor),
            FileOutputStream(descriptor),
            { Os.shutdown(descriptor, OsConstants.SHUT_WR) },
            { closeDescriptor(pipe, descriptor) },
        )
    }

    private fun closeDescriptor(
        pipe: ParcelFileDescriptor,
        descriptor: FileDescriptor,
    ) {
        // Shutdown failure is ignored so that pipe.close still runs.
        runCatching { Os.shutdown(descriptor, OsConstants.SHUT_RDWR) }
        pipe.close()
    }

    fun https(
        url: URL,
        address: InetAddress,
        port: Int,
    ): HttpsURLConnection {
        // A one-shot local CONNECT proxy that tunnels the request to the given address.
        val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        // Port 0 picks a free ephemeral port on loopback, with a backlog of one pending client.
        val gate = ServerSocket(0, 1, loopback)
        // Builds the pair carry compares the CONNECT target against, e.g. host "[::1]" with port
        // 443 becomes ("::1", 443).
        val target = url.host.removePrefix("[").removeSuffix("]").lowercase() to port
        threads.execute {
            try {
                gate.soTimeout = 15_000
                // gate.use closes the listener after the first accept, so it serves one client;
                // with no client within 15 s, accept throws.
                gate.use { accepted -> accepted.accept() }.use { client -> carry(client, target, address) }
            } catch (_: Exception) {
                runCatching { gate.close() }
            }
        }
        // openConnection does not connect yet; the proxy is reached once the caller starts the
        // request.
        val proxied = url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress(loopback, gate.localPort))) as HttpsURLConnection
        // Asks for the connection to close after one exchange rather than be reused.
        proxied.setRequestProperty("Connection", "close")
        return proxied
    }

    private fun carry(
        client: Socket,
        expected: Pair<String, Int>,
        address: InetAddress,
    ) {
        client.soTimeout = 15_000
        val input = client.getInputStream()
        val output = client.getOutputStream()
        // With a null head nothing is written back, and the client socket is closed by the use in
        // https.
        val head = EgressGate.readHead(input) ?: return
        val parts = head.lineSequence().firstOrNull().orEmpty().split(' ')
        // The request line needs at least three space-separated parts with CONNECT first, e.g.
        // "CONNECT example.com:443 HTTP/1.1".
        val target = if (parts.size >= 3 && parts[0].equals("CONNECT", ignoreCase = true)) EgressGate.splitHostPort(parts[1]) else null
        // Only a CONNECT to the expected host and port is tunnelled.
        if (target != expected) {
            output.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val connection =
            try {
                // Connects to the given address with a 10 s timeout; no name lookup happens here.
                connect(address, expected.second, 10_000)
            } catch (_: Exception) {
                output.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                return
            }
        connection.use { held ->
            output.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
            output.flush()
            // The read timeout is lifted for the tunnel so idle stretches do not end it.
            client.soTimeout = 0
            // Client-to-target copying runs on the pool while this thread copies target-to-client,
            // and each side half-closes its destination when its source ends.
            val toTarget = threads.submit { pump(input, held.output) { held.shutdownOutput() } }
            pump(held.input, output) { runCatching { client.shutdownOutput() } }
            // Waits for the other direction before use closes the upstream connection.
            runCatching { toTarget.get() }
        }
    }

    private fun pump(
        from: InputStream,
        to: OutputStream,
        whenDone: () -> Unit,
    ) {
        // Each chunk is flushed at once so small handshake records are not held back.
        val buffer = ByteArray(16 * 1024)
        try {
            while (true) {
                val read = from.read(buffer)
                if (read < 0) break
                to.write(buffer, 0, read)
                to.flush()
            }
        } catch (_: Exception) {
        } finally {
            // A read or write error ends the loop just as end of stream does, and the completion
            // action runs either way.
            whenDone()
        }
    }
}
