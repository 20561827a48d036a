/*
 * Validates the JSON payload of an analytics settings call and turns it into either an
 * AnalyticsSettings value or a reason for rejection. parse walks the object top-down: root keys,
 * desiredVersion and screenId, then the optional analytics section, its posthog block and the two
 * ids, and the first failing check returns Bad. Host checks run in two stages: shape and port
 * range through HOST and portOk, then publicService unless standIns is true. Equality covers all
 * seven fields, while sameDestination compares only host and projectKey.
 */
package dev.sytavex.player.shell.analytics

import dev.sytavex.player.shell.json.SafeJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Where the player sends product analytics: one PostHog destination and the Organization, Site
 * and Screen it measures.
 */
class AnalyticsSettings(
    val host: String,
    val projectKey: String,
    val autocapture: Boolean,
    val replay: Boolean,
    val organizationId: String,
    val siteId: String,
    val screenId: String,
) {
    /** Whether [other] sends to the same PostHog host and project key as this. */
    fun sameDestination(other: AnalyticsSettings?): Boolean =
        other != null && other.host == host && other.projectKey == projectKey

    /**
     * Each Bad message begins with the JSON path it concerns, such as $.analytics.siteId.
     */
    sealed class Parsed {
        /** Analytics is off (null) or a valid configuration. */
        class Ok(val desiredVersion: Long, val settings: AnalyticsSettings?) : Parsed()
        class Bad(val why: String) : Parsed()
    }

    /**
     * Compares all seven fields, so two settings with the same destination but different replay
     * flags are unequal.
     */
    override fun equals(other: Any?): Boolean =
        other is AnalyticsSettings &&
            other.host == host && other.projectKey == projectKey &&
            other.autocapture == autocapture && other.replay == replay &&
            other.organizationId == organizationId && other.siteId == siteId &&
            other.screenId == screenId

    /**
     * Hashes the same seven fields that equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int =
        listOf(host, projectKey, autocapture, replay, organizationId, siteId, screenId).hashCode()

    /**
     * Prints every field except projectKey.
     */
    override fun toString(): String =
        "AnalyticsSettings(host=$host, autocapture=$autocapture, replay=$replay, " +
            "organizationId=$organizationId, siteId=$siteId, screenId=$screenId)"

    companion object {
        /** Longest host origin that is accepted. */
        const val MAX_HOST_CHARS = 255

        private val HOST = Regex("^https://[a-z0-9]([a-z0-9.-]*[a-z0-9])?(:[0-9]{1,5})?$")
        private val PROJECT_KEY = Regex("^[A-Za-z0-9_-]{8,200}$")
        /**
         * Needs the prefix plus exactly 26 characters from the listed upper-case class, so
         * lower-case ids fail.
         */
        private val ORGANIZATION_ID = Regex("^org_[0-9A-HJKMNP-TV-Z]{26}$")
        private val SITE_ID = Regex("^site_[0-9A-HJKMNP-TV-Z]{26}$")
        private val SCREEN_ID = Regex("^scr_[0-9A-HJKMNP-TV-Z]{26}$")

        /**
         * Allowlists for each object level; any other key rejects the whole call before its values
         * are read.
         */
        private val ROOT_KEYS = setOf("desiredVersion", "screenId", "analytics")
        private val SECTION_KEYS = setOf("posthog", "organizationId", "siteId")
        private val POSTHOG_KEYS = setOf("host", "projectKey", "autocapture", "replay")

        /**
         * Parse the payload of one analytics settings call.  This only says whether the call is
         * well-formed and where the destination is.  The public-service host rule is skipped
         * only under [standIns]; without it the host must be a host name on port 443.
         */
        fun parse(
            json: String?,
            standIns: Boolean = false,
        ): Parsed {
            if (json == null) return Parsed.Bad("the call needs a JSON object")
            val root = (SafeJson.parse(json, 6) as? SafeJson.Result.Ok)?.element as? JsonObject
                ?: return Parsed.Bad("the request is not a JSON object")
            for (key in root.keys) {
                // An unknown key is reported before any missing or invalid value.
                if (key !in ROOT_KEYS) return Parsed.Bad("$: has a field that is not known")
            }
            // A quoted "3" is rejected by the isString check, and 0, negative numbers and 3.5 are
            // rejected by longOrNull and the lower bound.
            val version = (root["desiredVersion"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
                ?.takeIf { it >= 1 }
                ?: return Parsed.Bad("$.desiredVersion: must be a whole number of at least 1")
            // screenId is required even when analytics is turned off.
            val screenId = root.text("screenId")?.takeIf { SCREEN_ID.matches(it) }
                ?: return Parsed.Bad("$.screenId: must be a Screen id")
            val analyticsElement = root["analytics"]
                ?: return Parsed.Ok(version, null)
            // Absent and explicit null both mean analytics is off; the version is still returned.
            if (analyticsElement == JsonNull) return Parsed.Ok(version, null)
            val analytics = analyticsElement as? JsonObject
                ?: return Parsed.Bad("$.analytics: must be an object or null")
            for (key in analytics.keys) {
                if (key !in SECTION_KEYS) return Parsed.Bad("$.analytics: has a field that is not known")
            }
            val posthog = analytics["posthog"] as? JsonObject
                ?: return Parsed.Bad("$.analytics.posthog: must be an object")
            for (key in posthog.keys) {
                if (key !in POSTHOG_KEYS) return Parsed.Bad("$.analytics.posthog: has a field that is not known")
            }
            val host = posthog.text("host")?.takeIf { it.length <= MAX_HOST_CHARS && HOST.matches(it) && portOk(it) }
                ?: return Parsed.Bad("$.analytics.posthog.host: must be an https origin")
            if (!standIns && !publicService(host)) {
                return Parsed.Bad("$.analytics.posthog.host: must be a host name on port 443")
            }
            val projectKey = posthog.text("projectKey")?.takeIf { PROJECT_KEY.matches(it) }
                ?: return Parsed.Bad("$.analytics.posthog.projectKey: does not have the form of a project key")
            // An absent autocapture defaults to true, but a present null or string is rejected
            // because flag returns null for it.
            val autocapture = posthog["autocapture"]?.flag()
                ?: if (posthog["autocapture"] == null) true
                else return Parsed.Bad("$.analytics.posthog.autocapture: must be true or false")
            // Unlike autocapture, replay has no default and must be present.
            val replay = posthog["replay"]?.flag()
                ?: return Parsed.Bad("$.analytics.posthog.replay: must be true or false")
            val organizationId = analytics.text("organizationId")?.takeIf { ORGANIZATION_ID.matches(it) }
                ?: return Parsed.Bad("$.analytics.organizationId: must be an Organization id")
            val siteId = analytics.text("siteId")?.takeIf { SITE_ID.matches(it) }
                ?: return Parsed.Bad("$.analytics.siteId: must be a Site id")
            return Parsed.Ok(
                version,
                AnalyticsSettings(host, projectKey, autocapture, replay, organizationId, siteId, screenId),
            )
        }

        /** The origin's port is absent or a real port; the shape check above allows five digits. */
        private fun portOk(host: String): Boolean {
            // Takes the text after the first colon, or empty when there is no port.
            val port = host.removePrefix("https://").substringAfter(':', "")
            // Port 0 or a non-number becomes 0 and fails; an empty port passes.
            return port.isEmpty() || (port.toIntOrNull() ?: 0) in 1..65535
        }

        /**
         * A public service is reached on port 443 under a dotted host name whose last label has a
         * letter and is not localhost, so raw IP literals do not pass.
         */
        private fun publicService(host: String): Boolean {
            val withoutScheme = host.removePrefix("https://")
            val domain = withoutScheme.substringBefore(':')
            val port = withoutScheme.substringAfter(':', "")
            val lastLabel = domain.substringAfterLast('.')
            return (port.isEmpty() || port == "443") &&
                domain.contains('.') &&
                lastLabel != "localhost" &&
                lastLabel.any { it in 'a'..'z' }
        }

        /**
         * Returns null for a missing key, a non-string primitive or a nested value, so callers
         * treat all of these alike as invalid.
         */
        private fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * Accepts only an unquoted true or false; the string "true" gives null.
         */
        private fun JsonElement.flag(): Boolean? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
    }
}
