package dev.sytavex.player.shell.config

import dev.sytavex.player.shell.capture.CaptureSettings
import dev.sytavex.player.shell.display.DisplayProfile
import dev.sytavex.player.shell.display.Turn
import dev.sytavex.player.shell.display.TurnMechanism
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The settings a preset asks the Shell to take: a display profile with its viewport
 * mechanism and optional turn, capture settings, the private hosts the network may reach,
 * and a storage quota. A field left null leaves the base configuration's value as it stands.
 *
 * Parsing touches no state. [over] paints the settings over a given configuration and
 * returns the result; it stores nothing.
 */
internal data class ShellPreset(
    val profile: DisplayProfile? = null,
    val mechanism: String? = null,
    val turn: Turn? = null,
    val turnMechanism: String? = null,
    val capture: CaptureSettings? = null,
    val allowPrivateHosts: Set<String>? = null,
    val quotaBytes: Long? = null,
) {

    /**
     * The outcome of one key. `applied`: the value was accepted. `failed`: a recognized key
     * this Shell could not honor; the message says why. `unsupported`: the key asks for
     * something this Shell does not have.
     */
    data class Report(val status: String, val message: String? = null)

    /** The result of parsing one preset object. */
    class Parsed(
        /** The settings from the entries this Shell could honor. */
        val preset: ShellPreset,
        /** The raw sections that were applied, keyed by section name. */
        val accepted: JsonObject,
        /** One report per recognized section present. */
        val reports: Map<String, Report>,
    )

    /** This preset painted over [base]; anything null is left as it stands. */
    fun over(base: ShellConfig): ShellConfig = base.copy(
        viewportMechanism = mechanism ?: base.viewportMechanism,
        viewportProfile = profile?.id ?: base.viewportProfile,
        viewportTurn = if (profile != null) {
            (turn ?: Turn.NONE).wire
        } else {
            // Without a profile the base's turn stands. With one, a missing turn writes
            // Turn.NONE's wire value, not the base's.
            base.viewportTurn
        },
        // A turn method is taken only together with a profile; otherwise the base's stands.
        viewportTurnMechanism = (if (profile != null) turnMechanism else null) ?: base.viewportTurnMechanism,
        capture = capture ?: base.capture,
        presetAllowPrivateHosts = allowPrivateHosts ?: base.presetAllowPrivateHosts,
        storageQuotaBytes = quotaBytes ?: base.storageQuotaBytes,
        profile = profile,
    )

    companion object {
        /** Report keys. */
        const val DISPLAY_PROFILE = "displayProfile"

        const val CAPTURE = "capture"

        const val ALLOW_PRIVATE_HOSTS = "network.allowPrivateHosts"

        const val QUOTA_BYTES = "storage.quotaBytes"

        /** Report statuses. */
        const val APPLIED = "applied"

        const val FAILED = "failed"

        const val UNSUPPORTED = "unsupported"

        // One to 63 characters of lowercase letters, digits and hyphens, not starting with a
        // hyphen: "tv-1080" matches, "TV" and "-tv" do not.
        private val PROFILE_ID = Regex("^[a-z0-9][a-z0-9-]{0,62}$")

        private const val MAX_MESSAGE = 240

        // The largest pixel dimension a display profile may declare.
        private const val MAX_PIXELS = 16384L

        /**
         * Parses a whole preset [json]. A section this Shell does not know throws
         * [IllegalArgumentException]; a recognized section that cannot be used becomes its
         * own [Report] and leaves the other sections untouched.
         */
        fun parse(json: JsonObject): Parsed {
            // Unknown section names throw before any section is read, so the whole preset is
            // rejected rather than reported on per section.
            val unknown = json.keys - setOf(DISPLAY_PROFILE, CAPTURE, "network", "storage")
            require(unknown.isEmpty()) { "unknown Preset sections: ${unknown.sorted().joinToString()}" }
            var settings = ShellPreset()
            val reports = LinkedHashMap<String, Report>()
            val accepted = LinkedHashMap<String, JsonElement>()
            // Sections are validated by the configuration parser itself, merged into an
            // otherwise empty configuration.
            val probe = ShellConfig()
            // A section that is absent gets no report. Only IllegalArgumentException becomes a
            // FAILED report; any other exception escapes parse. Reports are keyed by reportKey but
            // accepted by section key, so "network" is accepted under "network" and reported under
            // "network.allowPrivateHosts".
            fun section(key: String, reportKey: String, apply: (JsonObject) -> Report) {
                val element = json[key] ?: return
                val report = try {
                    val obj = element as? JsonObject
                        ?: throw IllegalArgumentException("$key must be an object")
                    apply(obj)
                } catch (e: IllegalArgumentException) {
                    // Messages from thrown errors are cut to 300 characters.
                    Report(FAILED, e.message?.take(300) ?: "not a value this Shell can use")
                }
                reports[reportKey] = report
                // FAILED and UNSUPPORTED sections are left out of accepted.
                if (report.status == APPLIED) accepted[key] = element
            }
            section(DISPLAY_PROFILE, DISPLAY_PROFILE) { obj ->
                val id = (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                require(id != null && PROFILE_ID.matches(id)) {
                    "$DISPLAY_PROFILE.id is not a Display Profile identifier"
                }
                val declared = DisplayProfile(
                    id = id,
                    physicalWidth = obj.pixels("physicalWidth"),
                    physicalHeight = obj.pixels("physicalHeight"),
                    viewportWidth = obj.pixels("viewportWidth"),
                    viewportHeight = obj.pixels("viewportHeight"),
                )
                val wantMechanism = (obj["mechanism"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?: throw IllegalArgumentException("$DISPLAY_PROFILE.mechanism must be a string")
                // `turn` and `turnMechanism` are optional, but when present must be strings.
                val declaredTurn = obj["turn"]
                    ?.let { element ->
                        (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                            ?: throw IllegalArgumentException("$DISPLAY_PROFILE.turn must be a string")
                    }
                val declaredMechanism = obj["turnMechanism"]
                    ?.let { element ->
                        (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                            ?: throw IllegalArgumentException("$DISPLAY_PROFILE.turnMechanism must be a string")
                    }
                // A turn and its method come together or not at all.
                require((declaredTurn != null) == (declaredMechanism != null)) {
                    "$DISPLAY_PROFILE.turn and $DISPLAY_PROFILE.turnMechanism come together"
                }
                // wantTurn is null both when no turn is declared and when Turn.of gives Turn.NONE,
                // so a declared turn that maps to NONE is reported unsupported below.
                val wantTurn = declaredTurn?.let { Turn.of(it) }?.takeIf { it != Turn.NONE }
                // The support checks run only after the section is well formed, so a malformed
                // section fails even with an unknown mechanism. An early return leaves settings
                // unchanged.
                if (wantMechanism !in ShellConfig.MECHANISMS) {
                    return@section Report(
                        UNSUPPORTED,
                        "this Shell has no viewport mechanism '${wantMechanism.take(40)}'",
                    )
                }
                if (declaredTurn != null && wantTurn == null) {
                    return@section Report(
                        UNSUPPORTED,
                        "this Shell knows no turn '${declaredTurn.take(40)}'",
                    )
                }
                if (declaredMechanism != null && declaredMechanism !in TurnMechanism.ALL) {
                    return@section Report(
                        UNSUPPORTED,
                        "this Shell has no way of turning called '${declaredMechanism.take(40)}'",
                    )
                }
                // The portrait check runs last, so an unsupported turn is reported UNSUPPORTED,
                // not FAILED.
                if (wantTurn != null) {
                    // A turn presumes a panel whose viewport is taller than wide.
                    require(declared.portrait) {
                        "$DISPLAY_PROFILE.turn is for a panel that stands on its short side, " +
                            "and this profile's viewport is not taller than wide"
                    }
                }
                // This is reached only with turn and turnMechanism both null or both set, since a
                // declared turn that is unknown returns above.
                settings = settings.copy(
                    profile = declared,
                    mechanism = wantMechanism,
                    turn = wantTurn,
                    turnMechanism = declaredMechanism,
                )
                Report(APPLIED)
            }
            section(CAPTURE, CAPTURE) { obj ->
                settings = settings.copy(capture = probe.merge(JsonObject(mapOf(CAPTURE to obj))).capture)
                Report(APPLIED)
            }
            section("network", ALLOW_PRIVATE_HOSTS) { obj ->
                require(obj.keys == setOf("allowPrivateHosts")) {
                    "network carries allowPrivateHosts and nothing else"
                }
                // The network section is merged under the "preset" key, and the value is read back
                // as presetAllowPrivateHosts.
                val value = probe.merge(JsonObject(mapOf("preset" to obj)))
                settings = settings.copy(allowPrivateHosts = value.presetAllowPrivateHosts)
                Report(APPLIED)
            }
            section("storage", QUOTA_BYTES) { obj ->
                require(obj.keys == setOf("quotaBytes")) {
                    "storage carries quotaBytes and nothing else"
                }
                // The storage section is merged under its own name, and only storageQuotaBytes is
                // kept.
                val value = probe.merge(JsonObject(mapOf("storage" to obj)))
                settings = settings.copy(quotaBytes = value.storageQuotaBytes)
                Report(APPLIED)
            }
            return Parsed(settings, JsonObject(accepted), reports)
        }

        /**
         * Turns an applied display profile report into a failure when the Presentation is
         * not upright, giving [notUprightBecause] as the reason.
         */
        fun uprightOrFailed(reports: Map<String, Report>, notUprightBecause: String?): Map<String, Report> {
            // A null reason, or a display profile report that is absent or not APPLIED, returns
            // the same map. The 240-character cut includes the fixed prefix.
            if (notUprightBecause == null || reports[DISPLAY_PROFILE]?.status != APPLIED) return reports
            return reports + (DISPLAY_PROFILE to Report(
                FAILED,
                "the Presentation is not upright: $notUprightBecause".take(MAX_MESSAGE),
            ))
        }

        /**
         * Keeps an applied display profile report applied, noting that it was turned by view
         * rotation rather than activity orientation, for the reason [because].
         */
        fun turnedByItsOwnView(reports: Map<String, Report>, because: String?): Map<String, Report> {
            // Same rule as uprightOrFailed: only an APPLIED display profile report is rewritten,
            // and it stays APPLIED.
            if (because == null || reports[DISPLAY_PROFILE]?.status != APPLIED) return reports
            return reports + (DISPLAY_PROFILE to Report(
                APPLIED,
                "turned by view-rotation, not activity-orientation as configured: $because"
                    .take(MAX_MESSAGE),
            ))
        }

        /**
         * The reply to a preset: a `settings` object with one report per key, and a
         * `changed` array naming the entries that changed.
         */
        fun reply(reports: Map<String, Report>, changed: Collection<String>): JsonObject = buildJsonObject {
            put(
                "settings",
                buildJsonObject {
                    // Keys come out in the map's iteration order. From parse that is display
                    // profile, capture, network, storage, because the reports map is a
                    // LinkedHashMap.
                    for ((key, report) in reports) {
                        put(
                            key,
                            buildJsonObject {
                                put("status", report.status)
                                // A null message is omitted, not written as JSON null.
                                if (report.message != null) put("message", report.message)
                            },
                        )
                    }
                },
            )
            // Entries are written in the order given, duplicates included.
            put("changed", buildJsonArray { for (entry in changed) add(JsonPrimitive(entry)) })
        }

        private fun JsonObject.pixels(key: String): Int {
            // JSON strings are refused even when numeric: "1920" fails, 1920 passes. A fraction
            // such as 1.5 gives no long and fails.
            val value = (this[key] as? JsonPrimitive)
                ?.takeUnless { it.isString }
                ?.longOrNull
            require(value != null && value in 1..MAX_PIXELS) {
                "$DISPLAY_PROFILE.$key must be a whole number from 1 to $MAX_PIXELS"
            }
            // The range check above caps the value at 16384, so toInt cannot overflow.
            return value.toInt()
        }
    }
}
