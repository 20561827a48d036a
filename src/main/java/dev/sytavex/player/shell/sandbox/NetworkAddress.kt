package dev.sytavex.player.shell.sandbox

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

internal object NetworkAddress {

    private val IPV4_LITERAL = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    /**
     * Local means address-level: private ranges, loopback, link-local, carrier-grade NAT,
     * IPv6 ULA, multicast, and the unspecified addresses — plus the IPv4-mapped
     * (`::ffff:a.b.c.d`) and NAT64 (`64:ff9b::a.b.c.d`) IPv6 forms, which are the same
     * hosts under another spelling and must not classify any differently than their IPv4 form.
     */
    fun isLocal(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress
        ) return true

        val bytes = address.address
        return when (address) {
            is Inet4Address -> {
                val a = bytes[0].toInt() and 0xFF
                val b = bytes[1].toInt() and 0xFF
                when {
                    a == 0 -> true                                     // 0.0.0.0/8
                    a == 100 && b in 64..127 -> true                   // 100.64.0.0/10 carrier-grade NAT
                    a == 192 && b == 0 && (bytes[2].toInt() and 0xFF) == 0 -> true  // 192.0.0.0/24 IETF protocol assignments
                    a == 198 && b in 18..19 -> true                    // 198.18.0.0/15 benchmarking
                    a >= 240 -> true                                   // 240.0.0.0/4 reserved, 255.255.255.255 broadcast
                    else -> false
                }
            }
            is Inet6Address -> {
                val firstByte = bytes[0].toInt() and 0xFF
                when {
                    (bytes[0].toInt() and 0xFE) == 0xFC -> true        // fc00::/7 unique-local (link-local fe80 already caught above)
                    // IPv4-mapped ::ffff:a.b.c.d — re-check the embedded v4 so the
                    // mapped form is never friendlier than the literal form.
                    bytes.take(10).all { it == 0.toByte() } &&
                        bytes[10] == 0xFF.toByte() && bytes[11] == 0xFF.toByte() -> {
                        isLocal(InetAddress.getByAddress(bytes.copyOfRange(12, 16)))
                    }
                    // NAT64 64:ff9b::a.b.c.d — same re-check of the embedded v4
                    firstByte == 0 && (bytes[1].toInt() and 0xFF) == 100 &&
                        (bytes[2].toInt() and 0xFF) == 255 && (bytes[3].toInt() and 0xFF) == 155 &&
                        bytes.slice(4..11).all { it == 0.toByte() } -> {
                        isLocal(InetAddress.getByAddress(bytes.copyOfRange(12, 16)))
                    }
                    else -> false
                }
            }
            else -> false
        }
    }

    /**
     * Parse a host string that is already a literal (IPv4 or bare/bracketed IPv6);
     * returns null for anything else or on a parse failure.
     */
    fun literal(host: String): InetAddress? {
        val unbracketed = host.removePrefix("[").removeSuffix("]")
        return try {
            when {
                IPV4_LITERAL.matches(unbracketed) -> {
                    val octets = unbracketed.split('.').map { it.toInt() }
                    if (octets.any { it > 255 }) null
                    else InetAddress.getByAddress(octets.map { it.toByte() }.toByteArray())
                }
                // bare IPv6 literal
                unbracketed.contains(':') -> InetAddress.getByName(unbracketed)
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Loopback names count as local. */
    fun isLocalName(host: String): Boolean {
        val h = host.lowercase().trimEnd('.')
        return h == "localhost" || h.endsWith(".localhost") || h == "ip6-localhost" || h == "ip6-loopback"
    }
}
