package dev.sytavex.player.shell.runtime

import android.os.Handler
import android.os.Looper
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import dev.sytavex.player.shell.log.ShellLog
import dev.sytavex.player.shell.sandbox.ContentPolicy
import dev.sytavex.player.shell.sandbox.Decision
import dev.sytavex.player.shell.sandbox.NetworkAddress
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The egress gate: an HTTPS proxy bound to 127.0.0.1. Through [ProxyController] the WebView sends
 * every connection here, so it closes the outside connections that the request hook cannot stop.
 *
 * A CONNECT target first passes [ContentPolicy.decide]; an allowed one then has its resolved
 * addresses checked by [NetworkAddress.isLocal] (except for targets the preset allows). A target
 * that passes is connected by [Upstream] and relayed both ways; everything else gets 403 and a
 * refusal log entry.
 *
 * The policy in the slot is managed by [use]/[release].
 */
internal object EgressGate {
    private const val MAX_HEAD = 8192
    private const val MAX_CONNECTIONS = 128
    private val threads = Executors.newCachedThreadPool { Thread(it, "egress-gate").apply { isDaemon = true } }
    private val open = AtomicInteger(0)

    /** The proxy override is in force (set by setProxyOverride's completion callback). */
    val inForce: Boolean get() = _inForce
    /** The host's WebView does not support the proxy override. */
    val unavailable: Boolean get() = _unavailable

    @Volatile private var _inForce = false
    @Volatile private var _unavailable = false

    @Volatile private var server: ServerSocket? = null
    /** The port the gate listens on; -1 while it is not listening yet. */
    val port: Int get() = server?.localPort ?: -1

    /** The proxy override is in force, or is known to be impossible. */
    val ready: Boolean get() = _inForce || _unavailable

    private val waiting = mutableListOf<() -> Unit>()

    /**
     * Puts up the gate and sets the proxy override (idempotent: when ready, [onReady] is called at
     * once, otherwise it is queued).
     *
     * Queued callbacks run only once the override is in force, or once the host is known not to
     * support the proxy override.
     */
    fun start(onReady: () -> Unit = {}) {
        if (ready) { onReady(); return }
        waiting.add(onReady)
        if (server != null) return  // already starting: only queued
        // No proxy override: no port is opened, and the queued callbacks run at once.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            _unavailable = true
            ShellLog.log(
                ShellLog.Level.WARN, "audit", "egress-gate-unavailable",
                "this Web Runtime cannot be given a proxy; connections that bypass the request hook rely on the policy alone"
            )
            release()
            return
        }
        val socket = ServerSocket(0, 64, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
        server = socket
        threads.execute { acceptLoop(socket) }
        val config = ProxyConfig.Builder().addProxyRule("127.0.0.1:${socket.localPort}")
            .removeImplicitRules()  // no implicit direct rules are kept
            .build()
        val handler = Handler(Looper.getMainLooper())
        // The queued callbacks run only once the override is in force.
        ProxyController.getInstance().setProxyOverride(config,
            { handler.post(it) }, Runnable {
                _inForce = true
                ShellLog.info("audit", "egress-gate",
                    "the Web Runtime sends every connection through the Shell",
                    mapOf("port" to socket.localPort))
                release()
            })
    }

    private fun release() { waiting.toList().also { waiting.clear() }.forEach { it() } }

    @Volatile private var policy: ContentPolicy? = null
    @Volatile private var packageId: String? = null

    /** Puts in the egress policy for one start. */
    fun use(policy: ContentPolicy, packageId: String) {
        this.policy = policy; this.packageId = packageId
    }

    /** Clears the slot only while it still holds this policy. */
    fun release(policy: ContentPolicy) {
        if (this.policy === policy) { this.policy = null; this.packageId = null }
    }

    private fun acceptLoop(s: ServerSocket) {
        while (!s.isClosed) {
            val client = try { s.accept() } catch (e: Exception) { return }
            if (open.incrementAndGet() > MAX_CONNECTIONS) {  // bounded: past the bound a connection is cut, not queued
                open.decrementAndGet(); runCatching { client.close() }
                continue
            }
            threads.execute {
                try { serve(client) } catch (_: Exception) {} finally {
                    open.decrementAndGet(); runCatching { client.close() }
                }
            }
        }
    }

    private fun serve(client: Socket) {
        client.soTimeout = 15_000
        val input = client.getInputStream()
        val output = client.getOutputStream()
        val head = readHead(input) ?: return refuse(output, "bad-request", "?")
        val first = head.lineSequence().firstOrNull().orEmpty()
        val parts = first.split(' ')
        if (parts.size < 3) return refuse(output, "bad-request", first.take(120))
        val authority = parts[1]
        if (!parts[0].equals("CONNECT", ignoreCase = true))
            return refuse(output, "cleartext", authority.take(300))
        val (host, port) = splitHostPort(authority)
            ?: return refuse(output, "bad-request", authority.take(300))
        val policy = policy ?: return refuse(output, "no-presentation", authority)
        // The CONNECT target is judged by the same policy as the request hook.
        val probe = "https://" +
            (if (':' in host) "[$host]" else host) + ":$port/"
        val decision = policy.decide(probe, "GET", false)
        if (decision is Decision.AllowNetwork) {
            // Resolved once, connected once: the connection uses the checked address, so a second
            // lookup cannot answer differently.
            val addresses = try { Upstream.resolve(host) }
                catch (e: Exception) { return refuse(output, "unresolvable", authority) }
            if (!policy.presetAllows(host, port)) for (a in addresses) { // targets the preset allows skip the local-address check
                if (NetworkAddress.isLocal(a)) {  // any local address refuses the whole connection
                    return refuse(output, "resolves-to-local-address", authority)
                }
            }
            val upstream = try { Upstream.connect(addresses.first(), port, 10_000) }
                catch (e: Exception) {
                    output.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n" +
                        "Connection: close\r\n\r\n").toByteArray())
                    return
                }
            upstream.use { up ->
                output.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
                output.flush()
                client.soTimeout = 0  // no read timeout once it is a tunnel
                // Backpressure comes from blocking reads and writes: nothing is buffered or dropped.
                val toUpstream = threads.submit {
                    pump(input, up.output) { up.shutdownOutput() }
                }
                pump(up.input, output) { runCatching { client.shutdownOutput() } }  // upstream to client runs on this thread
                runCatching { toUpstream.get() }  // the connection is done once both directions are
            }
            return
        }
        if (decision is Decision.Block) {
            refuse(output, decision.reason, authority)
            return
        }
        refuse(output, "own-origin-on-network", authority)
    }

    /** A connection that did not pass: a refusal log entry and 403. */
    private fun refuse(output: OutputStream, reason: String, target: String) {
        ShellLog.refusal("request-not-allowed",
            "refused a connection to ${target.take(200)}",
            mapOf("reason" to reason, "target" to target.take(500),
                "via" to "egress-gate", "package" to packageId))
        runCatching {
            output.write(("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n" +
                "Connection: close\r\n\r\n").toByteArray())
            output.flush()
        }
    }

    internal fun readHead(input: InputStream): String? {
        val buf = StringBuilder()
        var state = 0  // steps through \r \n \r \n one byte at a time; anything else starts over
        while (buf.length < MAX_HEAD) {
            val b = input.read()
            if (b < 0) return null
            buf.append(b.toChar())
            state = when {
                b == '\r'.code && (state == 0 || state == 2) -> state + 1
                b == '\n'.code && (state == 1 || state == 3) -> state + 1
                b == '\r'.code -> 1
                else -> 0
            }
            if (state == 4) return buf.toString()
        }
        return null
    }

    internal fun splitHostPort(authority: String): Pair<String, Int>? {
        val colon = authority.lastIndexOf(':')
        if (colon <= 0) return null
        val port = authority.substring(colon + 1).toIntOrNull() ?: return null
        if (port !in 1..65535) return null
        val host = authority.substring(0, colon).removePrefix("[").removeSuffix("]").lowercase()
        if (host.isEmpty() || host.any { it.isWhitespace() || it == '/' || it == '@' }) return null
        return host to port
    }

    private fun pump(from: InputStream, to: OutputStream, whenDone: () -> Unit) {
        val buf = ByteArray(16 * 1024)
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()  // interactive and streamed data is not held back
            }
        } catch (_: Exception) {  // either end breaking ends this direction
        } finally {
            whenDone()
        }
    }

}
