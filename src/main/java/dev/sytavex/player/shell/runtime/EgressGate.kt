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
 * 出口门:绑在 127.0.0.1 上的一个 HTTPS 代理。WebView 经 [ProxyController] 把每个连接
 * 都转到这里,请求钩拦不住的那部分外部连接由它来关。
 *
 * CONNECT 的目标先过 [ContentPolicy.decide],放行的再把解析出的地址过
 * [NetworkAddress.isLocal](预设放行的目标除外),通过后由 [Upstream] 连出去并双向转发;
 * 其余一律回 403 并记一条拒绝日志。
 *
 * 槽位里的策略由 [use]/[release] 管。
 */
internal object EgressGate {
    private const val MAX_HEAD = 8192
    private const val MAX_CONNECTIONS = 128
    private val threads = Executors.newCachedThreadPool { Thread(it, "egress-gate").apply { isDaemon = true } }
    private val open = AtomicInteger(0)

    /** 代理覆盖已生效(由 setProxyOverride 的完成回调置位)。 */
    val inForce: Boolean get() = inForce_v
    /** 宿主的 WebView 不支持代理覆盖。 */
    val unavailable: Boolean get() = unavailable_v

    @Volatile private var inForce_v = false
    @Volatile private var unavailable_v = false

    @Volatile private var server: ServerSocket? = null
    /** 关卡监听的端口;尚未监听时为 -1。 */
    val port: Int get() = server?.localPort ?: -1

    /** 代理覆盖已生效,或已确认无法设置。 */
    val ready: Boolean get() = inForce_v || unavailable_v

    private val waiting = mutableListOf<() -> Unit>()

    /**
     * 立住关卡并设置代理覆盖(幂等:已就绪则 [onReady] 当场回调,否则排队)。
     *
     * 排队的回调在覆盖生效之后,或确认宿主不支持代理覆盖之后才被调用。
     */
    fun start(onReady: () -> Unit = {}) {
        if (ready) { onReady(); return }
        waiting.add(onReady)
        if (server != null) return  // 已在启动中,只排队
        // 不支持代理覆盖:不开端口,直接放行排队的回调。
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            unavailable_v = true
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
            .removeImplicitRules()  // 不保留隐式的直连规则
            .build()
        val handler = Handler(Looper.getMainLooper())
        // 覆盖生效后才放行排队的回调。
        ProxyController.getInstance().setProxyOverride(config,
            { handler.post(it) }, Runnable {
                inForce_v = true
                ShellLog.info("audit", "egress-gate",
                    "the Web Runtime sends every connection through the Shell",
                    mapOf("port" to socket.localPort))
                release()
            })
    }

    private fun release() { waiting.toList().also { waiting.clear() }.forEach { it() } }

    @Volatile private var policy: ContentPolicy? = null
    @Volatile private var packageId: String? = null

    /** 放入一次启动所用的出口策略。 */
    fun use(policy: ContentPolicy, packageId: String) {
        this.policy = policy; this.packageId = packageId
    }

    /** 仅当槽位仍是这一份策略时才清空。 */
    fun release(policy: ContentPolicy) {
        if (this.policy === policy) { this.policy = null; this.packageId = null }
    }

    private fun acceptLoop(s: ServerSocket) {
        while (!s.isClosed) {
            val client = try { s.accept() } catch (e: Exception) { return }
            if (open.incrementAndGet() > MAX_CONNECTIONS) {  // 并发有界:过界即掐,不攒队列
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
        // 用与请求钩拦相同的策略判定 CONNECT 目标。
        val probe = "https://" +
            (if (':' in host) "[$host]" else host) + ":$port/"
        val decision = policy.decide(probe, "GET", false)
        if (decision is Decision.AllowNetwork) {
            // 解析一次、连一次:连接用已检查过的地址,不给第二次解析留改口的窗口。
            val addresses = try { Upstream.resolve(host) }
                catch (e: Exception) { return refuse(output, "unresolvable", authority) }
            if (!(policy.presetAllows(host, port))) for (a in addresses) { // 预设放行的目标跳过本机地址检查
                if (NetworkAddress.isLocal(a)) {  // 任一解析结果是本机地址,整条连接拒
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
                client.soTimeout = 0  // 转为隧道后不再设读超时
                // 背压:靠阻塞读写,不缓存不丢。
                val client2up = threads.submit {
                    pump(input, up.output) { up.shutdownOutput() }
                }
                pump(up.input, output) { runCatching { client.shutdownOutput() } }  // 上游到容器这一向在当前线程
                runCatching { client2up.get() }  // 两向都结束才算连接走完
            }
            return
        }
        if (decision is Decision.Block) {
            refuse(output, decision.reason, authority)
            return
        }
        refuse(output, "own-origin-on-network", authority)
    }

    /** 未过关的连接:记拒绝日志并回 403。 */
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
        var state = 0  // \r \n \r \n 的逐字推进——中断即清零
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
                to.flush()  // 交互/流式数据不被攒住
            }
        } catch (_: Exception) {  // 任一端断 = 这一向结束
        } finally {
            whenDone()
        }
    }

}
