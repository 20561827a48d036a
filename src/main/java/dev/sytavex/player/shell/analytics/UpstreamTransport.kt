package dev.sytavex.player.shell.analytics

import dev.sytavex.player.shell.runtime.Upstream
import dev.sytavex.player.shell.sandbox.NetworkAddress
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection
import kotlin.math.max

/**
 * The Player's own sender: posts gzipped JSON over HTTPS to the resolved address, refusing hosts
 * that resolve to local addresses unless they are preset.
 */
class UpstreamTransport(
    /** Hosts (or host:port) that may resolve to local addresses. */
    private val presetLocalHosts: () -> Set<String>,
    /** Called on each connection before it is set up. */
    private val prepare: (HttpsURLConnection) -> Unit,
) : AnalyticsTransport {
    override fun post(settings: AnalyticsSettings, path: String, body: String): Int {
        val url = URL(settings.host + path)
        if (url.protocol != "https") throw IOException("not https")
        // Brackets come off IPv6 literals and case is folded, so preset entries are matched in
        // lowercase.
        val name = url.host.removePrefix("[").removeSuffix("]").lowercase(Locale.ROOT)
        // An unstated port counts as 443, so a preset of host:443 matches a URL without a port.
        val port = if (url.port == -1) 443 else url.port
        val addresses = Upstream.resolve(name)
        // Preset hosts may point at the computer; everything else resolving locally is refused.
        val preset = presetLocalHosts()
        val fed = name in preset || "$name:$port" in preset
        if (!fed && (NetworkAddress.isLocalName(name) || addresses.any(NetworkAddress::isLocal)))
            throw IOException("resolves-to-local-address")
        // The connection goes to the first of the addresses just checked, not to a fresh lookup.
        val ip = addresses.firstOrNull() ?: throw IOException("unresolvable")
        val zipped = gzip(body)
        val connection = Upstream.https(url, ip, port)
        try {
            prepare(connection)
            connection.requestMethod = "POST"
            // Redirects are not followed. A 3xx status is returned as it is, and no other host is
            // reached.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Content-Encoding", "gzip")
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(zipped.size)
            connection.outputStream.use { it.write(zipped) }
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 10_000

        const val READ_TIMEOUT_MS = 20_000

        fun gzip(text: String): ByteArray {
            // The starting capacity is a quarter of the text length, never below 256. A
            // 10,000-character text starts at 2,500 bytes.
            val buffer = ByteArrayOutputStream(max(256, text.length / 4))
            GZIPOutputStream(buffer).use { it.write(text.toByteArray(Charsets.UTF_8)) }
            return buffer.toByteArray()
        }
    }
}
