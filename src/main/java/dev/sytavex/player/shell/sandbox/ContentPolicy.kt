/*
 * Sorts every URL that a Package's page requests into a Decision. Local schemes pass, only https
 * goes further, and the Package's own host on port 443 goes to own, which tries proxies first and
 * then a file path. Other hosts are blocked for top-level navigation. Otherwise they must match a
 * manifest origin and, if local, a preset entry. Allowed and requested origins are both built
 * through originOf, so they compare as equal strings.
 */
package dev.sytavex.player.shell.sandbox

import dev.sytavex.player.shell.pkg.Manifest
import dev.sytavex.player.shell.pkg.ManifestValidator
import dev.sytavex.player.shell.pkg.PackageOrigin
import java.util.Locale

/**
 * Decides, for one Package, what each request its page makes may do: a file of the Package, a
 * proxy path the manifest names, an origin the manifest allows, or nothing.
 */
class ContentPolicy(private val manifest: Manifest, presetLocalHosts: Set<String>) {
    /**
     * Preset entries are lower-cased once, which makes the lookup in presetAllows
     * case-insensitive.
     */
    private val preset = presetLocalHosts.mapTo(HashSet()) { it.lowercase(Locale.ROOT) }
    private val ownHost = PackageOrigin.hostFor(manifest.id)
    private val allowed = manifest.networkAllow.mapNotNullTo(HashSet()) { origin ->
        UrlParts.parse(origin)?.let { originOf(it.host ?: return@let null, it.port) }
    }

    /** Whether the Preset lets [host] (or [host]:[port]) be reached though it is local. */
    fun presetAllows(host: String, port: Int): Boolean {
        // The brackets are stripped, so "[::1]" matches a preset entry "::1". Both the bare-name
        // form and the "name:port" form are accepted.
        val name = host.removePrefix("[").removeSuffix("]").lowercase(Locale.ROOT)
        return name in preset || "$name:$port" in preset
    }

    internal fun decide(url: String, method: String, mainFrame: Boolean): Decision {
        val parts = UrlParts.parse(url) ?: return Decision.Block("request-not-allowed", "unparseable-url", 400)
        if (parts.scheme in LOCAL_SCHEMES) return Decision.AllowLocal
        if (parts.scheme != "https") return Decision.Block("scheme-blocked", "scheme-${parts.scheme}", 403)
        val host = parts.host ?: return Decision.Block("request-not-allowed", "no-host", 400)
        if (parts.userInfo != null) return Decision.Block("request-not-allowed", "userinfo", 403)
        // An absent port means 443, so the own-host test and the origin both use the effective
        // port.
        val port = if (parts.port == -1) 443 else parts.port
        if (host == ownHost && port == 443) return own(parts, method)
        // A main-frame navigation may stay only on the Package's own origin, while subresources go
        // on to the allowlist.
        if (mainFrame) return Decision.Block("navigation-blocked", "navigation-leaves-package", 403)
        val origin = originOf(host, port)
        if (origin !in allowed) return Decision.Block("request-not-allowed", "origin-not-allowed", 403)
        // Even an allowed origin is refused when its host is an IP literal or a local name, unless
        // the Preset lists it.
        if ((NetworkAddress.literal(host) != null || NetworkAddress.isLocalName(host)) && !presetAllows(host, port)) {
            return Decision.Block("request-not-allowed", "local-address", 403)
        }
        return Decision.AllowNetwork(origin, host, port)
    }

    /** A request to the Package's own origin: a proxy path, else a file. */
    private fun own(parts: UrlParts, method: String): Decision {
        for (proxy in manifest.proxies) {
            val base = proxy.path.trimEnd('/')
            // Proxies are tried in manifest order, and the first match wins. A proxy path "/api/"
            // matches "/api" and "/api/x" but not "/apix".
            if (parts.rawPath != base && !parts.rawPath.startsWith("$base/")) continue
            if (method !in proxy.methods) return Decision.Block("request-not-allowed", "method-not-allowed", 405)
            val target = proxy.target.trimEnd('/') + parts.rawPath.removePrefix(base) +
                (parts.rawQuery?.let { "?$it" } ?: "")
            return Decision.Proxy(proxy, target)
        }
        if (method != "GET" && method != "HEAD") return Decision.Block("request-not-allowed", "method-not-allowed", 405)
        // The path is decoded before the relative-path check, so an encoded path is judged in its
        // decoded form. "/" maps to manifest.entry.
        val path = (UrlParts.decodePath(parts.rawPath) ?: return Decision.Block("request-not-allowed", "bad-path", 400))
            .removePrefix("/").ifEmpty { manifest.entry }
        if (!ManifestValidator.isRelativePath(path)) return Decision.Block("request-not-allowed", "bad-path", 404)
        return Decision.ServeFile(path)
    }

    private fun originOf(host: String, port: Int): String {
        val name = if (':' in host) "[$host]" else host
        return if (port == 443 || port == -1) "https://$name" else "https://$name:$port"
    }

    private companion object {
        val LOCAL_SCHEMES = setOf("data", "blob", "about")
    }
}
