/*
 * Checks a package manifest against a fixed schema and builds a Manifest only when no problem is
 * found. parse caps the byte size, parses with a depth limit and hands the tree to validate.
 * validate walks each property and appends a PackageProblem with a path-like location to one
 * shared list, so it keeps going past errors. The helpers string and stringArray read typed values
 * into that same list, and proxy and fileEntry compare the list's size before and after to judge
 * their own item. A non-empty list gives ManifestResult.Invalid; otherwise the values build a
 * ManifestResult.Ok.
 */
package dev.sytavex.player.shell.pkg

import dev.sytavex.player.shell.json.SafeJson
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Validates `usher.json`.
 *
 * Every problem is collected rather than failing on the first one.
 */
object ManifestValidator {
    /** Largest `usher.json` accepted, checked before parsing. */
    const val MAX_MANIFEST_BYTES = 8 * 1024 * 1024

    /**
     * Passed to SafeJson.parse as its depth argument.
     */
    private const val MAX_DEPTH = 64

    /**
     * The id is 1 to 63 characters and starts with a lowercase letter or digit: "my-app" passes,
     * while "-app" and "My" fail.
     */
    private val PACKAGE_ID = Regex("^[a-z0-9][a-z0-9-]{0,62}$")
    private val PACKAGE_VERSION = Regex("^[0-9A-Za-z][0-9A-Za-z._+-]{0,63}$")
    /**
     * This is an optional ^, ~ or >= prefix, a version of one to three dot-separated numbers, and
     * an optional bound after one space and '<'. "^1.2" and ">=1 <3" match, but ">=1 < 3" does
     * not.
     */
    private val PLAYER_API = Regex("^(\\^|~|>=)?\\d+(\\.\\d+){0,2}( <\\d+(\\.\\d+){0,2})?$")
    private val DISPLAY_PROFILE = Regex("^[a-z0-9][a-z0-9-]{0,62}$")
    private val CAPABILITY = Regex("^[a-z][a-z0-9-]{0,62}$")
    private val HTTPS_ORIGIN = Regex("^https://[A-Za-z0-9.-]+(:[0-9]{1,5})?$")
    private val SHA256 = Regex("^[a-f0-9]{64}$")
    private val PROXY_PATH = Regex("^/[A-Za-z0-9._~/-]*$")
    /**
     * Like HTTPS_ORIGIN, but it may add a path that starts with '/' and contains no whitespace.
     */
    private val PROXY_TARGET = Regex("^https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[^\\s]*)?$")

    private val PROXY_METHODS = setOf("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE")

    /**
     * Any root key outside this set is reported as unknown. The keys not in REQUIRED are optional.
     */
    private val TOP_LEVEL = setOf(
        "manifestVersion", "id", "version", "name", "createdAt", "generator", "playerApi", "entry",
        "displayProfiles", "parameters", "network", "proxies", "capabilities", "files",
    )

    private val REQUIRED = listOf(
        "manifestVersion", "id", "version", "name", "createdAt", "playerApi", "entry",
        "displayProfiles", "files",
    )

    /** Parses and validates the raw bytes of a `usher.json`. */
    fun parse(bytes: ByteArray): ManifestResult {
        // The size check runs on the raw bytes, so oversized input is never decoded or parsed.
        if (bytes.size > MAX_MANIFEST_BYTES) {
            return ManifestResult.Invalid(
                listOf(PackageProblem(PackageStore.MANIFEST_NAME, "larger than $MAX_MANIFEST_BYTES bytes"))
            )
        }

        // A parser failure becomes a single problem located at the manifest file name, carrying
        // the parser's reason.
        val root = when (val parsed = SafeJson.parse(bytes.toString(Charsets.UTF_8), MAX_DEPTH)) {
            is SafeJson.Result.Bad -> return ManifestResult.Invalid(
                listOf(PackageProblem(PackageStore.MANIFEST_NAME, parsed.reason))
            )

            is SafeJson.Result.Ok -> parsed.element
        }

        return validate(root)
    }

    /** Validates an already parsed JSON value. */
    fun validate(root: JsonElement): ManifestResult {
        // This is the shared problem list, which every helper below appends to.
        val p = mutableListOf<PackageProblem>()
        if (root !is JsonObject) {
            // A non-object root returns at once, because no property check could run on it.
            return ManifestResult.Invalid(listOf(PackageProblem("$", "must be an object")))
        }

        for (key in root.keys) {
            if (key !in TOP_LEVEL) p.add(PackageProblem("$.$key", "unknown property"))
        }
        // Absence is reported only here, because the later string calls for these keys leave
        // required false and add no second "is required".
        for (key in REQUIRED) {
            if (key !in root) p.add(PackageProblem("$.$key", "is required"))
        }

        // Any non-string number equal to 1 as a Double passes, such as 1, 1.0 or 1e0. The string
        // "1", true and null fail.
        root["manifestVersion"]?.let { m ->
            if (!(m is JsonPrimitive && !m.isString && m.content.toDoubleOrNull() == 1.0)) {
                p.add(PackageProblem("$.manifestVersion", "must be 1"))
            }
        }
        val id = string(root, "id", p)
        if (id != null && !PACKAGE_ID.matches(id)) {
            p.add(PackageProblem("$.id", "must be lowercase letters, digits and hyphens"))
        }
        val version = string(root, "version", p)
        if (version != null && !PACKAGE_VERSION.matches(version)) {
            p.add(PackageProblem("$.version", "must be 1 to 64 printable characters without spaces"))
        }
        val name = string(root, "name", p)
        // Length is counted in code points, so a character outside the Basic Multilingual Plane
        // counts once toward the 200.
        if (name != null && (name.isEmpty() || name.codePointCount(0, name.length) > 200)) {
            p.add(PackageProblem("$.name", "must be 1 to 200 characters"))
        }
        val createdAt = string(root, "createdAt", p)
        // OffsetDateTime.parse needs a date, a time and an offset, so a value with no offset
        // fails.
        if (createdAt != null && !isDateTime(createdAt)) {
            p.add(PackageProblem("$.createdAt", "must be an RFC 3339 timestamp"))
        }
        val playerApi = string(root, "playerApi", p)
        if (playerApi != null && !PLAYER_API.matches(playerApi)) {
            p.add(PackageProblem("$.playerApi", "is not a Player API range this Player understands"))
        }
        val entry = string(root, "entry", p)
        if (entry != null && !isRelativePath(entry)) {
            p.add(PackageProblem("$.entry", "must be a relative path without '..'"))
        }

        // generator is optional, but when it is present both name and version are required.
        root["generator"]?.let { g ->
            if (g !is JsonObject) {
                p.add(PackageProblem("$.generator", "must be an object"))
            } else {
                for (key in g.keys) if (key != "name" && key != "version") {
                    p.add(PackageProblem("$.generator.$key", "unknown property"))
                }
                val gname = string(g, "name", p, "$.generator", required = true)
                if (gname != null && (gname.isEmpty() || gname.length > 100)) {
                    p.add(PackageProblem("$.generator.name", "must be 1 to 100 characters"))
                }
                val gversion = string(g, "version", p, "$.generator", required = true)
                if (gversion != null && (gversion.isEmpty() || gversion.length > 64)) {
                    p.add(PackageProblem("$.generator.version", "must be 1 to 64 characters"))
                }
            }
        }

        // A missing key is already reported by the REQUIRED loop, because stringArray returns null
        // silently in that case.
        val displayProfiles = stringArray(root, "displayProfiles", p, minItems = 1, unique = true) { value, where ->
            if (!DISPLAY_PROFILE.matches(value)) {
                p.add(PackageProblem(where, "is not a Display Profile identifier"))
            }
        }

        // Only the type of parameters is checked; its other keys are not inspected.
        root["parameters"]?.let { pa ->
            if (pa !is JsonObject) {
                p.add(PackageProblem("$.parameters", "must be an object"))
            } else {
                val type = pa["type"]
                if (type == null) {
                    p.add(PackageProblem("$.parameters.type", "is required"))
                } else if (type !is JsonPrimitive || !type.isString || type.content != "object") {
                    p.add(PackageProblem("$.parameters.type", "must be \"object\""))
                }
            }
        }

        var allow: List<String> = emptyList()
        root["network"]?.let { n ->
            if (n !is JsonObject) {
                p.add(PackageProblem("$.network", "must be an object"))
            } else {
                for (key in n.keys) if (key != "allow") p.add(PackageProblem("$.network.$key", "unknown property"))
                // stringArray reports nothing for a missing key, so absence is checked here. allow
                // stays empty when network is absent or malformed.
                if ("allow" !in n) p.add(PackageProblem("$.network.allow", "is required"))
                val values = stringArray(n, "allow", p, minItems = 0, unique = true, base = "$.network") { value, where ->
                    if (!HTTPS_ORIGIN.matches(value)) {
                        p.add(PackageProblem(where, "must be an https origin with no path"))
                    }
                }
                allow = values ?: emptyList()
            }
        }

        val proxies = mutableListOf<Manifest.Proxy>()
        root["proxies"]?.let { pr ->
            if (pr !is JsonArray) {
                p.add(PackageProblem("$.proxies", "must be an array"))
            } else {
                for ((i, item) in pr.withIndex()) {
                    // Only proxies without problems are collected. A rejected one has already
                    // added a problem, so the result is Invalid anyway.
                    proxy(item, "$.proxies[$i]", p)?.let(proxies::add)
                }
            }
        }

        // capabilities is optional and defaults to an empty list.
        val capabilities: List<String> = if ("capabilities" in root) {
            stringArray(root, "capabilities", p, minItems = 0, unique = true) { value, where ->
                if (!CAPABILITY.matches(value)) p.add(PackageProblem(where, "is not a Capability name"))
            } ?: emptyList()
        } else {
            emptyList()
        }

        val files = mutableListOf<Manifest.FileEntry>()
        root["files"]?.let { fa ->
            if (fa !is JsonArray) {
                p.add(PackageProblem("$.files", "must be an array"))
            } else {
                // An empty array is reported, but the loop still runs so every entry is checked.
                if (fa.isEmpty()) p.add(PackageProblem("$.files", "must list at least one file"))
                for ((i, item) in fa.withIndex()) {
                    fileEntry(item, "$.files[$i]", p)?.let(files::add)
                }
            }
        }

        // File paths that collide once lower-cased are rejected, as are exact repeats.
        val seen = HashMap<String, String>()
        // seen maps each lower-cased path to its latest spelling. After "index.html", a second
        // "index.html" is "listed twice", while "Index.html" "differs only by case". These
        // problems are located by the file path itself.
        for (file in files) {
            val folded = file.path.lowercase()
            val previous = seen.put(folded, file.path)
            when {
                previous == null -> Unit
                previous == file.path -> p.add(PackageProblem(file.path, "is listed twice"))
                else -> p.add(PackageProblem(file.path, "differs from '$previous' only by case"))
            }
        }

        // This is skipped when files is empty, which is already reported. The match is exact and
        // case-sensitive.
        if (entry != null && files.isNotEmpty() && files.none { f -> f.path == entry }) {
            p.add(PackageProblem("$.entry", "'$entry' is not listed in files"))
        }

        if (p.isNotEmpty()) return ManifestResult.Invalid(p)

        // The assertions hold because each of these values is null only when absent or mistyped,
        // and both cases added a problem and returned Invalid above.
        return ManifestResult.Ok(
            Manifest(
                id = id!!,
                version = version!!,
                name = name!!,
                playerApi = playerApi!!,
                entry = entry!!,
                displayProfiles = displayProfiles!!,
                networkAllow = allow,
                proxies = proxies,
                capabilities = capabilities,
                files = files,
            )
        )
    }

    /**
     * A relative package path: relative, no `..`, no control characters, no backslash.
     */
    fun isRelativePath(path: String): Boolean {
        // Only whole segments equal to ".." are rejected, so "a/../b" fails but "a/..b", "./a" and
        // "a//b" pass. Characters below 0x20 and backslashes fail anywhere.
        if (path.isEmpty() || path.startsWith("/")) return false
        if (path.any { it == '\\' || it.code < 0x20 }) return false
        return path.split('/').none { segment -> segment == ".." }
    }

    /**
     * OffsetDateTime.parse throws DateTimeParseException on text it cannot read, which is turned
     * into false.
     */
    private fun isDateTime(value: String): Boolean = try {
        OffsetDateTime.parse(value)
        true
    } catch (e: DateTimeParseException) {
        false
    }

    private fun proxy(el: JsonElement, where: String, p: MutableList<PackageProblem>): Manifest.Proxy? {
        if (el !is JsonObject) {
            p.add(PackageProblem(where, "must be an object"))
            return null
        }
        // before snapshots the problem count; any problem added below means this proxy is
        // discarded at the end.
        val before = p.size

        for (key in el.keys) {
            if (key !in setOf("path", "target", "methods", "cacheSeconds")) {
                p.add(PackageProblem("$where.$key", "unknown property"))
            }
        }

        val path = string(el, "path", p, where, required = true)
        if (path != null && !PROXY_PATH.matches(path)) {
            p.add(PackageProblem("$where.path", "must start with '/' and use only URL path characters"))
        }
        val target = string(el, "target", p, where, required = true)
        if (target != null && !PROXY_TARGET.matches(target)) {
            p.add(PackageProblem("$where.target", "must be an https URL"))
        }
        // stringArray stays silent on a missing key, so the requirement is enforced here.
        if ("methods" !in el) p.add(PackageProblem("$where.methods", "is required"))
        val methods = stringArray(el, "methods", p, minItems = 1, unique = true, base = where) { value, at ->
            if (value !in PROXY_METHODS) p.add(PackageProblem(at, "is not an allowed method"))
        }

        var cacheSeconds: Long? = null
        el["cacheSeconds"]?.let { c ->
            val n = (c as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
            if (n == null || n < 0 || n > 86_400) {
                p.add(PackageProblem("$where.cacheSeconds", "must be an integer from 0 to 86400"))
            } else {
                cacheSeconds = n
            }
        }

        if (p.size != before) return null
        // The assertions hold because a missing or bad path, target or methods added a problem,
        // and the function returned above.
        return Manifest.Proxy(path!!, target!!, methods!!.toSet(), cacheSeconds)
    }

    private fun fileEntry(el: JsonElement, where: String, p: MutableList<PackageProblem>): Manifest.FileEntry? {
        if (el !is JsonObject) {
            p.add(PackageProblem(where, "must be an object"))
            return null
        }
        val before = p.size

        for (key in el.keys) {
            if (key !in setOf("path", "sha256", "size")) p.add(PackageProblem("$where.$key", "unknown property"))
        }

        val path = string(el, "path", p, where, required = true)
        if (path != null && !isRelativePath(path)) {
            p.add(PackageProblem("$where.path", "must be a relative path without '..'"))
        }
        val sha256 = string(el, "sha256", p, where, required = true)
        if (sha256 != null && !SHA256.matches(sha256)) {
            p.add(PackageProblem("$where.sha256", "must be 64 lowercase hex characters"))
        }
        var size: Long? = null
        val s = el["size"]
        if (s == null) {
            p.add(PackageProblem("$where.size", "is required"))
        } else {
            // Strings and booleans are excluded and fractions fail longOrNull. 0 is accepted, so
            // empty files are allowed.
            val n = (s as? JsonPrimitive)?.takeIf { !it.isString && it.booleanOrNull == null }?.longOrNull
            if (n == null || n < 0) p.add(PackageProblem("$where.size", "must be a non-negative integer")) else size = n
        }

        if (p.size != before) return null
        // path, sha256 and size are non-null here for the same before-count reason as in proxy.
        return Manifest.FileEntry(path!!, sha256!!, size!!)
    }

    private fun string(
        obj: JsonObject,
        key: String,
        p: MutableList<PackageProblem>,
        base: String = "$",
        required: Boolean = false,
    ): String? {
        // A missing key is a problem only when required is true. A present non-string value,
        // including a number or null, is always reported.
        val el = obj[key] ?: run {
            if (required) p.add(PackageProblem("$base.$key", "is required"))
            return null
        }
        if (el !is JsonPrimitive || !el.isString) {
            p.add(PackageProblem("$base.$key", "must be a string"))
            return null
        }
        return el.content
    }

    private fun stringArray(
        obj: JsonObject,
        key: String,
        p: MutableList<PackageProblem>,
        minItems: Int = 0,
        unique: Boolean = false,
        base: String = "$",
        each: (String, String) -> Unit,
    ): List<String>? {
        // A missing key returns null without a problem, so callers that need the key report
        // absence themselves.
        val el = obj[key] ?: return null
        if (el !is JsonArray) {
            p.add(PackageProblem("$base.$key", "must be an array"))
            return null
        }
        // minItems counts raw items, including any non-string ones rejected below.
        if (el.size < minItems) p.add(PackageProblem("$base.$key", "must have at least $minItems item(s)"))
        val values = mutableListOf<String>()
        for ((i, item) in el.withIndex()) {
            val prim = item as? JsonPrimitive
            if (prim == null || !prim.isString) {
                p.add(PackageProblem("$base.$key[$i]", "must be a string"))
                continue
            }
            // each runs only on string items, receiving the value and its indexed location.
            each(prim.content, "$base.$key[$i]")
            values.add(prim.content)
        }
        // Uniqueness is exact and case-sensitive, and it adds one problem however many repeats
        // there are; ["GET","GET","GET"] reports once.
        if (unique && values.toSet().size != values.size) {
            p.add(PackageProblem("$base.$key", "must not repeat a value"))
        }
        return values
    }
}
