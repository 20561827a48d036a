package dev.sytavex.player.shell.sandbox

import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Array-free URL decomposition.
 *
 * Parse order matters: the `#fragment` is stripped first, then the
 * authority, which ends at the first `/` or `?`, so an `@` inside the
 * query can never masquerade as userinfo. A `\` in the authority makes
 * the URL unparseable.
 */
data class UrlParts(
    /** The scheme, lowercased. */
    val scheme: String,
    /** Userinfo between `//` and the authority's last `@`; null if absent. */
    val userInfo: String?,
    /** Host with IPv6 brackets removed, trailing dots trimmed, lowercased. */
    val host: String?,
    /** Explicit port, or -1 if absent. */
    val port: Int,
    /** Everything after the authority and before `?`; "" if absent. */
    val rawPath: String,
    /** Raw query (everything after `?`), without the fragment; null if absent. */
    val rawQuery: String?,
) {
    companion object {
        private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*$")

        /** null => malformed or unframeable URL. */
        fun parse(url: String): UrlParts? {
            // controls and raw spaces are rejected
            if (url.any { it.code < 0x20 || it.code == 0x20 }) return null
            val colon = url.indexOf(':')
            // colon <= 0 rejects both a URL with no ':' and an empty scheme such as ":x".
            if (colon <= 0) return null
            val scheme = url.substring(0, colon)
            if (!scheme.matches(SCHEME)) return null
            var rest = url.substring(colon + 1)
            val hash = rest.indexOf('#')
            if (hash >= 0) rest = rest.substring(0, hash) // drop the fragment
            // Without "//" there is no authority: "mailto:a@b?s" gives host null, port -1, rawPath
            // "a@b" and rawQuery "s".
            if (!rest.startsWith("//")) {
                val q = rest.indexOf('?')
                return UrlParts(scheme.lowercase(Locale.ROOT),
                    userInfo = null, host = null, port = -1,
                    rawPath = if (q >= 0) rest.substring(0, q) else rest,
                    rawQuery = if (q >= 0) rest.substring(q + 1) else null)
            }
            rest = rest.substring(2)
            val end = rest.indexOfFirst { it == '/' || it == '?' }
            val authority = if (end >= 0) rest.substring(0, end) else rest
            val pathAndQuery = if (end >= 0) rest.substring(end) else ""
            if ('\\' in authority) return null // backslash in the authority is rejected
            // The last '@' wins, so userinfo may itself contain '@': "u@v@h" gives userInfo "u@v"
            // and host "h".
            val at = authority.lastIndexOf('@')
            var userInfo: String? = null
            var hostPort = authority
            if (at >= 0) {
                userInfo = authority.substring(0, at)
                hostPort = authority.substring(at + 1)
            }
            var hostRaw: String
            var port = -1
            // Inside brackets the colons belong to the address. Only text after ']' may be a port,
            // and it must start with ':'.
            if (hostPort.startsWith("[")) {
                val close = hostPort.indexOf(']')
                if (close < 0) return null
                hostRaw = hostPort.substring(1, close)
                val after = hostPort.substring(close + 1)
                if (after.isNotEmpty()) {
                    if (!after.startsWith(":")) return null
                    val portText = after.substring(1)
                    port = portText.toIntOrNull() ?: return null
                    if (port !in 0..65535) return null
                }
            } else {
                hostRaw = hostPort
                // The last colon splits off the port: "h:8080" gives port 8080, while "h:" keeps
                // port -1 with host "h".
                val colonIdx = hostPort.lastIndexOf(':')
                if (colonIdx >= 0) {
                    hostRaw = hostPort.substring(0, colonIdx)
                    val portText = hostPort.substring(colonIdx + 1)
                    if (portText.isNotEmpty()) {
                        port = portText.toIntOrNull() ?: return null
                        if (port !in 0..65535) return null
                    }
                }
            }
            // Lowercasing comes before trimming trailing dots: "Example.COM." becomes
            // "example.com", and a host made only of dots becomes empty.
            val host = hostRaw.lowercase(Locale.ROOT).trimEnd('.')
            if (host.isEmpty() &&
                scheme.lowercase(Locale.ROOT) in setOf("http", "https", "ws", "wss")) {
                return null
            }
            val q = pathAndQuery.indexOf('?')
            return UrlParts(scheme.lowercase(Locale.ROOT),
                userInfo = userInfo,
                host = host,
                port = port,
                rawPath = if (q >= 0) pathAndQuery.substring(0, q) else pathAndQuery,
                rawQuery = if (q >= 0) pathAndQuery.substring(q + 1) else null)
        }

        /**
         * Percent-decode a raw path into literal bytes, decoded exactly once,
         * with no `+`-to-space conversion; malformed escapes yield null.
         *
         * Operates on raw bytes, not chars: non-ASCII literal input carries
         * its UTF-8 bytes and escapes append their raw byte; the collected
         * bytes are then decoded as UTF-8.
         */
        fun decodePath(raw: String): String? {
            val out = ByteArrayOutputStream(raw.length)
            var i = 0
            while (i < raw.length) {
                val c = raw[i]
                if (c == '%') {
                    if (i + 2 >= raw.length) return null
                    // Exactly two hex digits must follow each '%'. The byte is written as is, so
                    // "%252F" decodes to "%2F", never to "/".
                    val byte = raw.substring(i + 1, i + 3).takeIf { h -> h.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' } }?.toInt(16) ?: return null
                    out.write(byte)
                    i += 3
                } else {
                    // A surrogate pair is one character, encoded together.
                    val n = if (c.isHighSurrogate() && i + 1 < raw.length && raw[i + 1].isLowSurrogate()) 2 else 1
                    out.write(raw.substring(i, i + n).toByteArray(Charsets.UTF_8))
                    i += n
                }
            }
            // Escapes may form invalid UTF-8. That yields replacement characters here, not null.
            return out.toString(Charsets.UTF_8.name())
        }
    }
}
