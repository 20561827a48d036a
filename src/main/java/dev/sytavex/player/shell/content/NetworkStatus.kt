/*
 * Works out whether the device is online and which kind of link it uses, reported as a small JSON
 * object. read asks InterfaceAddresses for address entries, links groups them into one Link per
 * interface and drops tunnels and non-network interfaces, and from keeps usable links and picks
 * the best kind given by kindOf. A missing answer or any exception yields OFFLINE.
 */
package dev.sytavex.player.shell.content

import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class NetworkStatus(val online: Boolean, val type: String) {
    fun toJson(): JsonObject = buildJsonObject {
        put("online", online)
        put("type", type)
    }

    data class Link(val name: String, val up: Boolean, val loopback: Boolean, val hasRoutableAddress: Boolean)

    companion object {
        val OFFLINE = NetworkStatus(false, "none")

        // These interfaces are real and up but not networks.
        private val NOT_A_NETWORK = listOf("dummy", "tun", "ip6tnl", "sit")

        // An interface carrying one of these addresses is a tunnel, not a network.
        private val TUNNEL: Set<InetAddress> by lazy {
            setOf(InetAddress.getByName("198.18.0.1"), InetAddress.getByName("fd75:7368:6572:6f73::1"))
        }

        fun from(links: List<Link>): NetworkStatus {
            // A link counts only if it is up, not loopback and has a routable address; with none
            // left the status is OFFLINE.
            val candidates = links.filter { it.up && !it.loopback && it.hasRoutableAddress }
            if (candidates.isEmpty()) return OFFLINE
            val kinds = candidates.map { kindOf(it.name) }
            // Priority is ethernet, then wifi, then cellular: links wlan0 and rmnet0 give wifi,
            // and a single unrecognised link gives other.
            val best = listOf("ethernet", "wifi", "cellular").firstOrNull { it in kinds }
            return NetworkStatus(true, best ?: "other")
        }

        fun kindOf(interfaceName: String): String {
            // Locale.ROOT keeps prefix matching the same under any device locale, so WLAN0 matches
            // wlan.
            val name = interfaceName.lowercase(Locale.ROOT)
            return when {
                name.startsWith("eth") || name.startsWith("en") || name.startsWith("usb") -> "ethernet"
                name.startsWith("wlan") || name.startsWith("wl") || name.startsWith("ap") -> "wifi"
                name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp") ||
                    name.startsWith("wwan") || name.startsWith("radio") -> "cellular"
                else -> "other"
            }
        }

        /**
         * Entries are grouped by interface index, giving one Link per interface; the name is the
         * first non-null name, or empty, and up is always true.
         */
        internal fun links(entries: List<InterfaceAddresses.Entry>, tunnelAddresses: Set<InetAddress> = emptySet()): List<Link> =
            entries.groupBy { it.interfaceIndex }.values.mapNotNull { addresses ->
                val name = addresses.firstNotNullOfOrNull { it.name }.orEmpty()
                val isTunnel = addresses.any { it.address in tunnelAddresses }
                val isNotNetwork = NOT_A_NETWORK.any { name.startsWith(it) }
                if (isTunnel || isNotNetwork) return@mapNotNull null
                // Loopback means named lo or every address is loopback; routable means some
                // address is not loopback, link-local, wildcard or IPv6 multicast.
                Link(name = name, up = true,
                    loopback = name == "lo" || addresses.all { it.address.isLoopbackAddress },
                    hasRoutableAddress = addresses.any { entry ->
                        entry.address.let { address ->
                            !address.isLoopbackAddress && !address.isLinkLocalAddress &&
                                !address.isAnyLocalAddress && !(address is Inet6Address && address.isMulticastAddress)
                        }
                    })
            }

        fun read(): NetworkStatus = try {
            InterfaceAddresses.ask()?.let { from(links(it, TUNNEL)) } ?: OFFLINE
        } catch (_: Exception) {
            OFFLINE
        }
    }
}
