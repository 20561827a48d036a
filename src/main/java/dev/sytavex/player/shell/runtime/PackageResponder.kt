package dev.sytavex.player.shell.runtime

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import dev.sytavex.player.shell.log.ShellLog
import dev.sytavex.player.shell.pkg.InstalledPackage
import dev.sytavex.player.shell.pkg.MimeTypes
import dev.sytavex.player.shell.sandbox.ContentPolicy
import dev.sytavex.player.shell.sandbox.CspBuilder
import dev.sytavex.player.shell.sandbox.Decision
import dev.sytavex.player.shell.sandbox.NetworkAddress
import dev.sytavex.player.shell.sandbox.UrlParts
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection

/**
 * Answers the requests made by one installed package's web content: serves
 * files from the package, forwards permitted proxy calls upstream, or refuses
 * the request with a reason that goes into the log.
 */
class PackageResponder(
    val pkg: InstalledPackage,
    presetLocalHosts: Set<String>,
    /** Whether the Content-Security-Policy header is attached. */
    withContentSecurityPolicy: Boolean = true,
    /** Permissions the user has granted; reflected in the Permissions-Policy header. */
    private val granted: () -> Set<String> = { emptySet() },
    private val proxyCredentials: (String) -> Map<String, String>? = { null },
    val proxyBodies: ProxyBodies = ProxyBodies(),
    /** Prepares each upstream connection before it is configured and used. */
    private val prepareProxyConnection: (HttpsURLConnection) -> Unit = {},
) {
    /** Decides how each request is answered. */
    val policy = ContentPolicy(pkg.manifest, presetLocalHosts)

    /** Told the URL of each refused main-frame request. */
    @Volatile var onMainFrameRefused: ((String) -> Unit)? = null

    private val baseHeaders: Map<String, String> =
        CspBuilder.headers(pkg.manifest, withContentSecurityPolicy)

    /** The base headers, plus a Permissions-Policy when anything is granted. */
    private val securityHeaders: Map<String, String>
        get() {
            // Read on every response, so a newly granted permission shows up without rebuilding
            // the responder.
            val g = granted()
            if (g.isEmpty()) return baseHeaders
            val out = baseHeaders.toMutableMap()
            out["Permissions-Policy"] = CspBuilder.permissionsPolicy(g)
            return out
        }

    /** Content type decided by sniffing, keyed by path, for extensionless files. */
    private val sniffed = ConcurrentHashMap<String, String>()

    /**
     * Decide how to answer one request. Returns null when the engine may load
     * the request itself.
     *
     * [fromServiceWorker] marks a request made by the page's service worker; it
     * is never treated as a main-frame load.
     */
    fun respond(request: WebResourceRequest, fromServiceWorker: Boolean = false): WebResourceResponse? {
        val url = request.url.toString()
        val method = request.method ?: "GET"
        val mainFrame = !fromServiceWorker && request.isForMainFrame

        val decision = policy.decide(url, method, mainFrame)
        // A child frame is neither the main frame nor a service-worker request.
        return when (decision) {
            is Decision.ServeFile ->
                serveFile(
                    decision.path, method, request.requestHeaders ?: emptyMap(),
                    childFrame = !(fromServiceWorker || request.isForMainFrame),
                )
            is Decision.Proxy -> proxy(decision, method, request.requestHeaders ?: emptyMap(), url)

            is Decision.AllowLocal -> null
            // Allowed by name; the resolved address still has to pass the checks.
            is Decision.AllowNetwork ->
                checkResolvedAddress(decision.host, decision.port)
                    ?.let { refuse("request-not-allowed", it, 403, url, method, mainFrame, fromServiceWorker) }
            is Decision.Block ->
                refuse(decision.code, decision.reason, decision.status, url, method, mainFrame, fromServiceWorker)
        }
    }

    private fun refuse(code: String, reason: String, status: Int, url: String, method: String, mainFrame: Boolean, fromServiceWorker: Boolean): WebResourceResponse {
        ShellLog.refusal(
            code,
            "refused $method ${url.take(300)}",
            mapOf(
                "reason" to reason,
                "url" to url.take(1000),
                "method" to method,
                "mainFrame" to mainFrame,
                "serviceWorker" to fromServiceWorker,
                "package" to pkg.id,
            ),
        )
        // Only main-frame refusals are reported; subresource refusals are just logged.
        if (mainFrame) onMainFrameRefused?.invoke(url)
        return emptyResponse(status)
    }

    /**
     * The address rules for any request that would leave the device. Returns
     * the refusal reason, or null when the connection may be made -- and, when
     * [found] is given, hands over what the name resolved to.
     *
     * Local addresses are refused unless the preset allows the host and port.
     */
    private fun checkResolvedAddress(
        host: String,
        port: Int,
        found: ((Array<InetAddress>) -> Unit)? = null,
    ): String? {
        val preset = policy.presetAllows(host, port)
        // A preset host with no address wanted skips the lookup entirely. The proxy passes
        // [found], so it still resolves to get an address to connect to.
        if (preset && found == null) return null
        val addresses = try {
            Upstream.resolve(host)
        } catch (_: Exception) {
            return "unresolvable"
        }
        found?.invoke(addresses)
        // Preset hosts may resolve to local addresses; only the others go through the loop below.
        if (preset) return null
        for (addr in addresses) {
            // One local address among several is enough to refuse the whole name.
            if (NetworkAddress.isLocal(addr)) return "resolves-to-local-address"
        }
        return null
    }

    private fun serveFile(path: String, method: String, headers: Map<String, String>, childFrame: Boolean): WebResourceResponse {
        val file = pkg.fileFor(path) ?: return emptyResponse(404)
        val type = typeOf(path, file)
        val length = file.length()

        val respHeaders = securityHeaders.toMutableMap()
        respHeaders["Accept-Ranges"] = "bytes"
        respHeaders["Access-Control-Allow-Origin"] = "*"

        // Documents loaded into child frames get a sandbox directive.
        if (childFrame && type in MimeTypes.documentTypes) {
            // Joined with ", ", the two policies act as separate policies and both are enforced.
            respHeaders["Content-Security-Policy"] = listOfNotNull(
                respHeaders["Content-Security-Policy"],
                "sandbox allow-scripts allow-forms allow-pointer-lock",
            ).joinToString(", ")
        }

        // Honour a single byte range when one is asked for.
        val range = headers.entries
            .firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value
            ?.let { parseRange(it, length) }

        if (range != null) {
            val (start, end) = range
            // For example, a 1000-byte file asked for "bytes=500-" gets "bytes 500-999/1000" and a
            // length of 500.
            respHeaders["Content-Range"] = "bytes $start-$end/$length"
            val count = end - start + 1
            respHeaders["Content-Length"] = count.toString()
            // HEAD keeps the real Content-Length but sends no bytes.
            val stream = if (method == "HEAD") empty() else boundedStream(file, start, count)
            return WebResourceResponse(type, MimeTypes.charsetFor(type), 206, "Partial Content", respHeaders, stream)
        }

        respHeaders["Content-Length"] = length.toString()
        val stream = if (method == "HEAD") empty() else file.inputStream()
        return WebResourceResponse(type, MimeTypes.charsetFor(type), 200, "OK", respHeaders, stream)
    }

    private fun typeOf(path: String, file: File): String {
        var type = MimeTypes.forPath(path)
        if (type == "application/octet-stream" && MimeTypes.hasNoExtension(path)) {
            // Extensionless files are sniffed once by their first bytes.
            type = sniffed.getOrPut(path) {
                val head = ByteArray(4)
                val n = try {
                    file.inputStream().use { it.read(head) }
                } catch (_: Exception) {
                    -1
                }
                // A short read, even from a longer file, counts as no match.
                val font = if (n == 4) MimeTypes.fontTypeOf(head) else null
                font ?: "application/octet-stream"
            }
        }
        return type
    }

    /** Log a refused proxied request with its reason and answer with [status]. */
    private fun proxyRefused(
        method: String,
        url: String,
        decision: Decision.Proxy,
        reason: String,
        status: Int,
    ): WebResourceResponse {
        ShellLog.refusal(
            "proxy-refused",
            "refused proxy $method ${url.take(300)}",
            mapOf(
                "reason" to reason,
                "target" to decision.targetUrl.take(500),
                "package" to pkg.id,
            ),
        )
        return emptyResponse(status)
    }

    private fun proxy(decision: Decision.Proxy, method: String, headers: Map<String, String>, url: String): WebResourceResponse {
        val body: ProxyBodies.Body?
        if (method != "GET" && method != "HEAD") {
            val id = headers.entries
                .firstOrNull { it.key.equals(ProxyBodies.HEADER, ignoreCase = true) }?.value
            // An unparseable URL looks up the body under an empty path.
            val path = UrlParts.parse(url)?.rawPath ?: ""
            body = proxyBodies.take(id, method, path)
                ?: return proxyRefused(method, url, decision,
                    if (id == null) "body-not-available" else "body-not-waiting", 501)
        } else {
            body = null
        }

        val target = try {
            URL(decision.targetUrl)
        } catch (_: Exception) {
            return proxyRefused(method, url, decision, "bad-target", 502)
        }
        // A URL with no port means 443, the HTTPS default.
        val port = if (target.port == -1) 443 else target.port

        // Connect to the address that passed the checks, not a fresh lookup.
        var resolved: InetAddress? = null
        // Connecting to the address checked here means a second lookup cannot hand the connection
        // a different, unchecked address.
        checkResolvedAddress(target.host, port) { resolved = it.firstOrNull() }
            ?.let { return proxyRefused(method, url, decision, it, 403) }
        // A name that resolves to an empty array passes the loop without giving an address, so it
        // is refused here.
        val ip = resolved ?: return proxyRefused(method, url, decision, "unresolvable", 403)

        var opened: HttpsURLConnection? = null
        return try {
            val connection = Upstream.https(target, ip, port).also { opened = it }
            prepareProxyConnection(connection)

            connection.requestMethod = method
            // A redirect would reach a host that never passed the address checks, so 3xx answers
            // are refused below instead of followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.useCaches = false

            // Cookies, Origin and every other header not listed are never sent upstream.
            for (name in FORWARDED_REQUEST_HEADERS) {
                headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }
                    ?.let { connection.setRequestProperty(name, it.value) }
            }
            // Credentials are set after the forwarded headers, so a credential with the same name
            // replaces the page's value.
            proxyCredentials(decision.proxy.target)?.forEach { (k, v) ->
                connection.setRequestProperty(k, v)
            }

            // The deadline starts before the body upload, so upload time counts against
            // MAX_PROXY_MILLIS as well.
            val deadline = System.currentTimeMillis() + MAX_PROXY_MILLIS
            if (body != null) {
                body.contentType?.let { connection.setRequestProperty("Content-Type", it) }
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.bytes.size)
                connection.outputStream.use { it.write(body.bytes) }
            }

            val code = connection.responseCode
            // WebResourceResponse cannot carry a 304, so a conditional request that upstream
            // answers with one is made again without its validators.
            val plain = if (code != 304) headers
                else headers.filterKeys { k -> VALIDATORS.none { it.equals(k, ignoreCase = true) } }
            if (plain.size < headers.size) {
                connection.disconnect()
                return proxy(decision, method, plain, url)
            }
            if (code in 300..399) {
                connection.disconnect()
                return proxyRefused(method, url, decision, "redirect-not-followed", 502)
            }

            val respHeaders = securityHeaders.toMutableMap()
            decision.proxy.cacheSeconds?.let { respHeaders["Cache-Control"] = "max-age=$it" }
            val raw = connection.contentType ?: "application/octet-stream"
            // For example, "text/html; charset=utf-8" gives type "text/html" and charset "utf-8";
            // a missing charset stays null.
            val type = raw.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
            val charset = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE)
                .find(raw)?.groupValues?.get(1)?.trim()

            // Proxied documents are sandboxed as well.
            if (type.lowercase() in MimeTypes.documentTypes) {
                respHeaders["Content-Security-Policy"] = listOfNotNull(
                    respHeaders["Content-Security-Policy"],
                    "sandbox allow-scripts allow-forms allow-pointer-lock",
                ).joinToString(", ")
            }

            // Upstream error bodies come from errorStream, which can be null.
            val source = (if (code >= 400) connection.errorStream else connection.inputStream) ?: empty()
            // The body is cut off at MAX_PROXY_BYTES (16 MiB) or at the deadline.
            val stream = SizeLimitedStream(
                source,
                MAX_PROXY_BYTES,
                deadline = deadline,
            ) { connection.disconnect() }

            ShellLog.info("lifecycle", "proxy-forwarded", "proxied $method ${decision.proxy.path}",
                mapOf("status" to code, "package" to pkg.id, "bodyBytes" to (body?.bytes?.size ?: 0)))
            // Statuses below 200 become 200. 3xx never gets here, so the status stays in the range
            // WebResourceResponse accepts.
            WebResourceResponse(
                type,
                charset,
                code.coerceIn(200, 599),
                reasonFor(code),
                respHeaders,
                if (method == "HEAD") empty().also { stream.close() } else stream,
            )
        } catch (e: Exception) {
            opened?.disconnect()
            ShellLog.info("lifecycle", "proxy-failed", "proxy $method ${decision.proxy.path} failed",
                mapOf("error" to "${e.javaClass.simpleName}: ${e.message}", "package" to pkg.id))
            // Any failure while talking upstream, timeouts included, becomes an empty 502.
            emptyResponse(502)
        }
    }

    private fun emptyResponse(status: Int): WebResourceResponse {
        val reason = reasonFor(status)
        val headers = securityHeaders.toMutableMap()
        headers["Content-Length"] = "0"
        return WebResourceResponse("text/plain", "utf-8", status, reason, headers, empty())
    }

    private fun empty(): InputStream = ByteArrayInputStream(ByteArray(0))

    private fun reasonFor(status: Int): String = when (status) {
        200 -> "OK"
        206 -> "Partial Content"
        400 -> "Bad Request"
        403 -> "Forbidden"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        501 -> "Not Implemented"
        502 -> "Bad Gateway"
        else -> "Status $status"
    }

    companion object {
        /**
         * 16 MiB, that is 16,777,216 bytes.
         */
        const val MAX_PROXY_BYTES = 16 * 1024 * 1024L
        const val MAX_PROXY_MILLIS = 60_000L

        /** Request headers passed on to the upstream; all others are dropped. */
        private val FORWARDED_REQUEST_HEADERS = listOf(
            "Accept", "Accept-Language", "Range", "If-None-Match", "If-Modified-Since",
        )
        private val VALIDATORS = listOf("If-None-Match", "If-Modified-Since")

        /**
         * Parse `bytes=start-end` (including suffix and open-ended forms).
         * Returns null for anything out of range or malformed, which falls back
         * to a plain 200.
         */
        fun parseRange(header: String, length: Long): Pair<Long, Long>? {
            // Several ranges ("bytes=0-1,5-6") fail the pattern and get the whole file.
            val match = Regex("^bytes=(\\d*)-(\\d*)$").find(header.trim()) ?: return null
            val rawStart = match.groupValues[1]
            val rawEnd = match.groupValues[2]
            // An empty file never gets a range; it is served whole with 200.
            if (length <= 0) return null
            if (rawStart.isEmpty() && rawEnd.isEmpty()) return null
            if (rawStart.isEmpty()) {
                val suffix = rawEnd.toLongOrNull() ?: return null
                if (suffix <= 0) return null
                // For example, with length 1000, "bytes=-200" gives 800-999, and "bytes=-5000"
                // gives 0-999.
                return (length - suffix).coerceAtLeast(0) to length - 1
            }
            // Digits too long for a Long give null here rather than an overflow.
            val start = rawStart.toLongOrNull() ?: return null
            // An end past the file is clamped, so "bytes=0-5000" on 1000 bytes gives 0-999.
            val end = (if (rawEnd.isEmpty()) length - 1 else rawEnd.toLongOrNull() ?: return null)
                .coerceAtMost(length - 1)
            // A start at or past the end of the file, such as "bytes=1500-" on 1000 bytes, lands
            // here.
            if (start > end) return null
            return start to end
        }

        /** A stream of at most [count] bytes of [file], starting at [start]. */
        private fun boundedStream(file: File, start: Long, count: Long): InputStream {
            val raw = file.inputStream()
            // skip() may move fewer bytes than asked at any time.
            var skipped = 0L
            while (skipped < start) {
                val n = raw.skip(start - skipped)
                // Stops on no progress rather than looping forever. The start is already below the
                // length, so this ends early only on a short file.
                if (n <= 0) break
                skipped += n
            }
            return SizeLimitedStream(raw, count, true) { }
        }
    }
}
