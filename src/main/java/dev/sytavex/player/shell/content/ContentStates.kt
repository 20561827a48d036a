/*
 * Parses, validates and keeps a per-package record keyed by manifest hash, and writes that record
 * to disk. Request text goes through parse(String), then parse(JsonObject), which returns Ok or
 * Bad. An Ok state is passed to set, which stores it in the map, caps the map at MAX_SLOTS and
 * saves. The constructor's load reads the saved "slots" array back through the same
 * parse(JsonObject). save never writes proxyCredentials, so reloaded states always start with
 * empty credential maps. Every instance method that touches the map is @Synchronized.
 */
package dev.sytavex.player.shell.content

import dev.sytavex.player.shell.json.SafeJson
import dev.sytavex.player.shell.pkg.Durable
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The per-package facts a package is given: its grant-context values, the
 * capabilities it may use, and the per-target `proxyCredentials` headers.
 *
 * Values are only accepted after JSON parsing and validation. States are kept
 * in memory and written to [file] when a call changes them; proxy credentials
 * are held in memory only and never written out.
 */
class ContentStates(private val file: File?) {

    /**
     * Keyed by manifestSha256. Insertion order sets the order of entries in the saved file and
     * breaks ties during eviction.
     */
    private val states = LinkedHashMap<String, ContentState>()

    init {
        // Runs before any other call. A missing, oversized or unreadable file leaves the map
        // empty.
        load()
    }

    /**
     * Returns null for a hash that has never been set or has been evicted or pruned.
     */
    @Synchronized
    operator fun get(manifestSha256: String): ContentState? = states[manifestSha256]

    /**
     * Record a package's state. A [ContentState.desiredVersion] older than the
     * stored one is refused (stale call) and the stored state is returned.
     * [Change.contextChanged], [Change.capabilitiesChanged] and
     * [Change.credentialsChanged] report what the call actually changed.
     */
    @Synchronized
    fun set(state: ContentState): Change {
        val existing = states[state.manifestSha256]
        // An equal version is accepted and replaces the stored state. If version 5 is stored, a
        // call with 4 is refused with all flags false, and a call with 5 is applied.
        if (existing != null && existing.desiredVersion > state.desiredVersion) {
            return Change(existing, false, false, false)
        }
        states[state.manifestSha256] = state
        // Past the cap, drop the other package's state with the lowest desiredVersion.
        while (states.size > MAX_SLOTS) {
            // The package being set is excluded, so it is never evicted. minByOrNull keeps the
            // first of equal versions, which is the earliest inserted.
            val oldest = states.values.filter { it.manifestSha256 != state.manifestSha256 }
                .minByOrNull { it.desiredVersion } ?: break
            states.remove(oldest.manifestSha256)
        }
        // For a new package, contextChanged is always true because null never equals a JsonObject.
        // Capabilities and credentials are compared against empty collections, so a new package
        // without them reports false for both.
        val change = Change(
            state = state,
            contextChanged = existing?.context != state.context,
            capabilitiesChanged = (existing?.capabilities ?: emptySet()) != state.capabilities,
            credentialsChanged =
                (existing?.proxyCredentials ?: emptyMap()) != state.proxyCredentials,
        )
        // A change only to credentials skips the write, since credentials are not part of the
        // file.
        if (existing == null || change.contextChanged || change.capabilitiesChanged ||
            existing.desiredVersion != state.desiredVersion
        ) save()
        return change
    }

    /** Drop states for packages no longer installed. */
    @Synchronized
    fun prune(keep: Set<String>) {
        // retainAll returns true only when something was removed, so an unchanged map is not
        // rewritten.
        if (states.keys.retainAll(keep)) save()
    }

    /**
     * credentialsChanged lets callers react to credential updates that set does not persist.
     */
    data class Change(
        val state: ContentState,
        val contextChanged: Boolean,
        val capabilitiesChanged: Boolean,
        val credentialsChanged: Boolean,
    )

    /**
     * Validation failures are returned as values carrying a readable reason instead of being
     * thrown.
     */
    sealed class Parsed {
        data class Ok(val state: ContentState) : Parsed()
        data class Bad(val why: String) : Parsed()
    }

    private fun load() {
        val text = try {
            // Reading fails closed: a file over MAX_FILE_BYTES or any read exception gives null,
            // and load returns with an empty map.
            file?.takeIf { it.isFile && it.length() <= MAX_FILE_BYTES }?.readText()
        } catch (e: Exception) {
            null
        } ?: return
        // A failed parse or a root that is not an object leaves the map empty.
        val root = (SafeJson.parse(text, 8) as? SafeJson.Result.Ok)
            ?.element as? JsonObject ?: return
        val slots = (root["slots"] as? JsonArray) ?: return
        // Entries that are not objects are ignored. A later entry with the same hash overwrites an
        // earlier one.
        for (entry in slots.mapNotNull { it as? JsonObject }) {
            // Stored entries that no longer validate are skipped.
            val state = (parse(entry) as? Parsed.Ok)?.state ?: continue
            states[state.manifestSha256] = state
        }
    }

    private fun save() {
        val file = this.file ?: return
        // Any failure while building or writing is swallowed. The in-memory change stays in place
        // even when the file is not updated.
        try {
            // The written properties are a subset of KEYS, so load's parse accepts them.
            // Capabilities are sorted so the same state always produces the same text.
            val text = buildJsonObject {
                put("slots", buildJsonArray {
                    for (state in states.values) add(buildJsonObject {
                        put("manifestSha256", state.manifestSha256)
                        put("desiredVersion", state.desiredVersion)
                        put("context", state.context)
                        put("capabilities", buildJsonArray {
                            for (name in state.capabilities.sorted()) add(JsonPrimitive(name))
                        })
                    })
                })
            }.toString()
            // The new content goes to a sibling ".tmp" file first. The target file is only touched
            // by the rename.
            val temp = File(file.parentFile, file.name + ".tmp")
            Durable.writeSynced(temp, text.toByteArray(Charsets.UTF_8))
            Durable.rename(temp, file)
        } catch (e: Exception) {
        }
    }

    companion object {
        /** Maximum retained package states. */
        const val MAX_SLOTS = 8
        const val MAX_CONTEXT_ENTRIES = 64
        const val MAX_CONTEXT_STRING = 1024
        const val MAX_CAPABILITIES = 32
        const val MAX_CREDENTIALS = 16
        const val MAX_HEADERS = 8
        const val MAX_HEADER_VALUE = 4096
        private const val MAX_FILE_BYTES = 1024L * 1024L

        private val SHA256 = Regex("^[a-f0-9]{64}$")
        /**
         * A letter followed by up to 63 letters, digits or underscores, so at most 64 characters.
         */
        private val CONTEXT_NAME = Regex("^[a-zA-Z][a-zA-Z0-9_]{0,63}$")
        /**
         * Lowercase, starting with a letter, at most 63 characters.
         */
        private val CAPABILITY = Regex("^[a-z][a-z0-9-]{0,62}$")
        /**
         * Accepts only https. The port is limited to 1 to 5 digits but its value is not
         * range-checked, so ":99999" matches. The path must not contain whitespace. Overall length
         * is capped at 2048 separately in parse.
         */
        private val TARGET = Regex("^https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[^\\s]*)?$")
        private val HEADER_NAME = Regex("^[A-Za-z][A-Za-z0-9-]{0,63}$")
        /**
         * Printable ASCII from space to tilde, 1 to 4096 characters. This rules out empty values
         * and CR or LF.
         */
        private val HEADER_VALUE = Regex("^[\\x20-\\x7E]{1,${MAX_HEADER_VALUE}}$")

        // Headers a proxy credential may not set; each header is checked on its own.
        private val REFUSED_HEADERS = setOf(
            "host", "content-length", "content-type", "transfer-encoding", "connection",
            "keep-alive", "upgrade", "te", "trailer", "expect",
            "cookie", "cookie2", "set-cookie",
            "origin", "referer", "accept-encoding", "range", "via", "forwarded",
        )

        /** Whether a proxy credential may set this header. */
        fun headerAllowed(name: String): Boolean {
            // The pattern is matched against the name as given. The refused list and prefixes are
            // checked in lowercase, so "Proxy-Authorization" is refused by the "proxy-" prefix
            // while "X-Api-Key" is allowed.
            val lower = name.lowercase()
            return HEADER_NAME.matches(name) &&
                lower !in REFUSED_HEADERS &&
                !lower.startsWith("proxy-") &&
                !lower.startsWith("sec-") &&
                !lower.startsWith("x-usher-")
        }

        fun parse(json: String?): Parsed {
            // A null argument gives a Bad result rather than an exception.
            if (json == null) return Parsed.Bad("the call needs a JSON object")
            val root = (SafeJson.parse(json, 8) as? SafeJson.Result.Ok)
                ?.element as? JsonObject
                ?: return Parsed.Bad("the request is not a JSON object")
            return parse(root)
        }

        fun parse(root: JsonObject): Parsed {
            // Unknown properties are rejected before anything else. The message names the first
            // one, cut to 64 characters.
            if (root.keys.any { it !in KEYS }) {
                return Parsed.Bad("unknown property '${root.keys.first { it !in KEYS }.take(64)}'")
            }

            val sha = (root["manifestSha256"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content
            if (sha == null || !SHA256.matches(sha)) {
                return Parsed.Bad("manifestSha256 must be 64 lowercase hex characters")
            }
            // Must be a non-string number that fits a Long. "5" as a string, 1.5, true and
            // negative values all fail.
            val version = (root["desiredVersion"] as? JsonPrimitive)
                ?.takeIf { !it.isString }?.longOrNull
            if (version == null || version < 0) {
                return Parsed.Bad("desiredVersion must be a whole number")
            }

            val contextElement = root["context"]
            val context = when {
                // A missing or null context becomes an empty object, so the stored context is
                // never null.
                contextElement == null || contextElement is JsonNull -> JsonObject(emptyMap())
                contextElement is JsonObject -> contextElement
                else -> return Parsed.Bad("context must be an object")
            }
            if (context.size > MAX_CONTEXT_ENTRIES) return Parsed.Bad("context has more than $MAX_CONTEXT_ENTRIES values")
            for ((name, value) in context) {
                if (!CONTEXT_NAME.matches(name)) {
                    return Parsed.Bad("context has a name that is not letters, digits and underscores")
                }
                val primitive = value as? JsonPrimitive
                    ?: return Parsed.Bad("context.$name must be a string, a number or true/false")
                // JsonNull is itself a JsonPrimitive, so it is checked first. String length counts
                // UTF-16 chars. A number must parse to a finite double, so 1e999 (Infinity) is
                // refused.
                val ok = when {
                    primitive is JsonNull -> false
                    primitive.isString -> primitive.content.length <= MAX_CONTEXT_STRING
                    primitive.content == "true" || primitive.content == "false" -> true
                    else -> primitive.doubleOrNull?.let { it.isFinite() } == true
                }
                if (!ok) return Parsed.Bad(
                    "context.$name must be a string of at most $MAX_CONTEXT_STRING characters, a number or true/false")
            }

            // The set silently collapses duplicates: ["a","a"] becomes {"a"}. The MAX_CAPABILITIES
            // check counts array elements before that collapse.
            val capabilities = linkedSetOf<String>()
            val capsElement = root["capabilities"]
            if (capsElement != null && capsElement !is JsonNull) {
                val caps = capsElement as? JsonArray
                    ?: return Parsed.Bad("capabilities must be an array")
                if (caps.size > MAX_CAPABILITIES) return Parsed.Bad("more than $MAX_CAPABILITIES capabilities")
                for (element in caps) {
                    val name = (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                    if (name == null || !CAPABILITY.matches(name)) {
                        return Parsed.Bad("capabilities must be Capability names")
                    }
                    capabilities.add(name)
                }
            }

            // Keyed by target string, keeping the order of the request.
            val credentials = LinkedHashMap<String, Map<String, String>>()
            val credsElement = root["proxyCredentials"]
            if (credsElement != null && credsElement !is JsonNull) {
                val list = credsElement as? JsonArray
                    ?: return Parsed.Bad("proxyCredentials must be an array")
                if (list.size > MAX_CREDENTIALS) return Parsed.Bad("more than $MAX_CREDENTIALS proxy credentials")
                for (element in list) {
                    val entry = element as? JsonObject
                        ?: return Parsed.Bad("a proxy credential must be an object")
                    if (entry.keys.any { it != "target" && it != "headers" }) {
                        return Parsed.Bad("a proxy credential has an unknown property")
                    }
                    val target = (entry["target"] as? JsonPrimitive)
                        ?.takeIf { it.isString }?.content
                    if (target == null || target.length > 2048 || !TARGET.matches(target)) {
                        return Parsed.Bad("a proxy credential's target must be an https address")
                    }
                    val headers = entry["headers"] as? JsonObject
                        ?: return Parsed.Bad("a proxy credential needs headers")
                    // Each credential must set between 1 and MAX_HEADERS headers.
                    if (headers.isEmpty() || headers.size > MAX_HEADERS) {
                        return Parsed.Bad("a proxy credential has 1 to $MAX_HEADERS headers")
                    }
                    val values = LinkedHashMap<String, String>()
                    for ((name, value) in headers) {
                        if (!headerAllowed(name)) {
                            return Parsed.Bad("a proxy credential sets a header it may not set")
                        }
                        val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content
                        if (text == null || !HEADER_VALUE.matches(text)) {
                            return Parsed.Bad("a proxy credential's header value must be printable ASCII")
                        }
                        // Names keep their original case. Two names differing only in case are
                        // both kept.
                        values[name] = text
                    }
                    // put returns the previous value, so a non-null result means the exact same
                    // target string appeared earlier.
                    if (credentials.put(target, values) != null) {
                        return Parsed.Bad("two proxy credentials name the same target")
                    }
                }
            }

            // Context is kept as the validated JsonObject itself.
            return Parsed.Ok(ContentState(
                manifestSha256 = sha,
                desiredVersion = version,
                context = context,
                capabilities = capabilities,
                proxyCredentials = credentials,
            ))
        }

        /**
         * Describes a state: the context, the capabilities and, per credential
         * target, the header names. Header values are left out.
         */
        fun describe(state: ContentState?): JsonObject = buildJsonObject {
            // A null state describes as an empty object. For a state reloaded from the file,
            // proxyCredentials describes as an empty object.
            if (state != null) {
                put("manifestSha256", state.manifestSha256)
                put("desiredVersion", state.desiredVersion)
                put("context", state.context)
                put("capabilities", buildJsonArray {
                    for (name in state.capabilities.sorted()) add(JsonPrimitive(name))
                })
                put("proxyCredentials", buildJsonObject {
                    for ((target, headers) in state.proxyCredentials) {
                        put(target, buildJsonArray {
                            for (name in headers.keys.sorted()) add(JsonPrimitive(name))
                        })
                    }
                })
            }
        }

        /**
         * The only top-level properties parse accepts. save writes all of them except
         * proxyCredentials.
         */
        private val KEYS = setOf(
            "manifestSha256", "desiredVersion", "context", "capabilities", "proxyCredentials")
    }
}
