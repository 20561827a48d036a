/*
 * Picks a Content-Type for a Package file from its extension and adds a utf-8 charset for textual
 * types. It can also tell font formats apart from their first four bytes. Unknown or missing
 * extensions fall back to application/octet-stream.
 */
package dev.sytavex.player.shell.pkg

/** Content types of a Package's files, by extension, from a table of the Shell's own. */
internal object MimeTypes {
    private const val UNKNOWN = "application/octet-stream"

    private val byExtension = mapOf(
        "html" to "text/html", "htm" to "text/html", "xhtml" to "application/xhtml+xml",
        "css" to "text/css", "js" to "text/javascript", "mjs" to "text/javascript",
        "json" to "application/json", "map" to "application/json", "webmanifest" to "application/manifest+json",
        "xml" to "application/xml", "txt" to "text/plain", "csv" to "text/csv", "vtt" to "text/vtt",
        "svg" to "image/svg+xml", "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
        "gif" to "image/gif", "webp" to "image/webp", "avif" to "image/avif", "ico" to "image/x-icon",
        "bmp" to "image/bmp", "mp4" to "video/mp4", "webm" to "video/webm", "ogv" to "video/ogg",
        "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "oga" to "audio/ogg", "wav" to "audio/wav",
        "m4a" to "audio/mp4", "aac" to "audio/aac", "woff" to "font/woff", "woff2" to "font/woff2",
        "ttf" to "font/ttf", "otf" to "font/otf", "ttc" to "font/collection", "wasm" to "application/wasm",
        "pdf" to "application/pdf",
    )

    /** The types that are documents and so get the CSP's sandbox. */
    val documentTypes: Set<String> = setOf("text/html", "application/xhtml+xml", "image/svg+xml", "application/xml", "text/xml")

    private val textual = setOf("application/json", "application/manifest+json", "application/xml", "application/xhtml+xml", "image/svg+xml")

    fun forPath(path: String): String {
        // Only the last path segment is examined, so a dot in a folder name such as "v1.2/readme"
        // is not taken as an extension.
        val name = path.substringAfterLast('/')
        if (!name.contains('.')) return UNKNOWN
        // Extensions match without regard to case, so "logo.PNG" gives image/png. "archive.tar.gz"
        // is judged by "gz" alone.
        return byExtension[name.substringAfterLast('.').lowercase()] ?: UNKNOWN
    }

    fun hasNoExtension(path: String): Boolean = !path.substringAfterLast('/').contains('.')

    /**
     * For example, "text/css" and "application/json" get utf-8, while "image/png" gets null.
     */
    fun charsetFor(type: String): String? =
        if (type.startsWith("text/") || type in textual) "utf-8" else null

    /** The font type that the first bytes [head] announce, or null. */
    fun fontTypeOf(head: ByteArray): String? {
        if (head.size < 4) return null
        // ISO-8859-1 maps each byte to exactly one char, so these four bytes compare byte for byte
        // with the tags below.
        val tag = String(head, 0, 4, Charsets.ISO_8859_1)
        return when (tag) {
            "wOFF" -> "font/woff"
            "wOF2" -> "font/woff2"
            "\u0000\u0001\u0000\u0000", "true" -> "font/ttf"
            "OTTO" -> "font/otf"
            "ttcf" -> "font/collection"
            else -> null
        }
    }
}
