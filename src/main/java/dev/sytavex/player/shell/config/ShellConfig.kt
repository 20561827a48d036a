/*
 * Turns a JSON document into an immutable Shell configuration and writes it back out. merge walks
 * each section.key path of a partial object, checks the value, and copies it into a fresh config.
 * After every key is applied, it checks that the turn and profile settings agree. toJson writes
 * every setting under the same paths merge reads, and toStored leaves out later-added switches
 * that are false. fromJson throws on any unknown setting, while read gathers unknown paths and
 * reports whether the document gave a later-added switch as false.
 */
package dev.sytavex.player.shell.config

import dev.sytavex.player.shell.capture.CaptureSettings
import dev.sytavex.player.shell.display.DisplayProfile
import dev.sytavex.player.shell.display.DisplayProfiles
import dev.sytavex.player.shell.display.Turn
import dev.sytavex.player.shell.display.TurnMechanism
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The Shell's configuration, read from a JSON document. Anything absent
 * keeps the default below; anything unrecognized is reported.
 */
data class ShellConfig(
  /**
   * The viewport mechanism, one of [MECHANISMS]. [MECHANISM_WIDE_VIEWPORT]
   * is the default.
   */
  val viewportMechanism: String = MECHANISM_WIDE_VIEWPORT,
  /**
   * The Display Profile id for the viewport. It must name a portrait
   * profile exactly when [viewportTurn] is set. See [DisplayProfiles].
   */
  val viewportProfile: String = DisplayProfiles.BLUEFIN_55_4K.id,
  /**
   * The wire name of the way the panel is turned; [Turn.NONE] unless a
   * portrait profile is named.
   */
  val viewportTurn: String = Turn.NONE.wire,
  /**
   * How a turned panel is handled; one of [TurnMechanism.ALL].
   */
  val viewportTurnMechanism: String = TurnMechanism.DEFAULT,
  /**
   * Private hosts or host:port pairs that are allowed, stored lower-cased.
   */
  val presetAllowPrivateHosts: Set<String> = emptySet(),
  /**
   * The storage quota in bytes; at least 1048576.
   */
  val storageQuotaBytes: Long = 536_870_912L,
  /**
   * Disables the Content Security Policy; a test switch.
   */
  val testDisableCsp: Boolean = false,
  /**
   * The SHA-256 fingerprint of a certificate to trust, as 64 lowercase
   * hexadecimal digits. Empty means none.
   */
  val testTrustCertificateSha256: String = "",
  val testLeaveSocketFilterOff: Boolean = false,
  val testLeavePageGuardOff: Boolean = false,
  val testLeaveMediaIntegrityOn: Boolean = false,
  val testLeaveStageWindowOff: Boolean = false,
  val testLeavePictureHoldOff: Boolean = false,

  /**
   * The background capture settings.
   */
  val capture: CaptureSettings = CaptureSettings(),
  /**
   * The Display Profile this config is for, or null.
   */
  val profile: DisplayProfile? = null,
) {

  /** The full document form, with every setting included. */
  fun toJson(): JsonObject = buildJsonObject {
    // Every key written in these sections is a path merge accepts, so the output of toJson can be
    // merged back over a default config.
    put("viewport", buildJsonObject {
      put("mechanism", viewportMechanism)
      put("profile", viewportProfile)
      put("turn", viewportTurn)
      put("turnMechanism", viewportTurnMechanism)
    })
    put("preset", buildJsonObject {
      put("allowPrivateHosts", buildJsonArray {
        // The set is sorted so the output does not depend on set iteration order; for example
        // {"b", "a"} is written as ["a", "b"].
        presetAllowPrivateHosts.sorted().forEach { add(JsonPrimitive(it)) }
      })
    })
    put("storage", buildJsonObject { put("quotaBytes", storageQuotaBytes) })
    put("test", buildJsonObject {
      put("disableCsp", testDisableCsp)
      put("trustCertificateSha256", testTrustCertificateSha256)
      put("leaveSocketFilterOff", testLeaveSocketFilterOff)
      put("leavePageGuardOff", testLeavePageGuardOff)
      put("leaveMediaIntegrityOn", testLeaveMediaIntegrityOn)
      put("leaveStageWindowOff", testLeaveStageWindowOff)
      put("leavePictureHoldOff", testLeavePictureHoldOff)
    })
    put("capture", buildJsonObject {
      put("enabled", capture.enabled)
      put("intervalMs", capture.intervalMs)
      put("longestSidePx", capture.longestSidePx)
      put("jpegQuality", capture.jpegQuality)
      put("maxBytes", capture.maxBytes)
      put("maxAgeMs", capture.maxAgeMs)
      put("pauseLimitMs", capture.pauseLimitMs)
      put("screenshotLongestSidePx", capture.screenshotLongestSidePx)
      put("screenshotJpegQuality", capture.screenshotJpegQuality)
    })
  }

  /**
   * The stored form: [toJson] without the [ADDED_LATER] switches that are
   * false.
   */
  fun toStored(): JsonObject = JsonObject(toJson().mapValues { (section, value) ->
    (value as? JsonObject)?.let { obj ->
      JsonObject(obj.filterNot { (k, v) ->
        "$section.$k" in ADDED_LATER && v == JsonPrimitive(false)
      })
    } ?: value
  })

  /**
   * The result of [read]: the config, the unknown setting paths, and whether
   * the document gave any [ADDED_LATER] switch as false.
   */
  class Read(
    val config: ShellConfig,
    val unknown: List<String>,
    val namesUnset: Boolean,
  )

  /**
   * Applies [partial] over this config. Absent settings keep their value;
   * each unknown setting path goes to [unknown], which by default throws.
   */
  fun merge(
    partial: JsonObject,
    unknown: (String) -> Unit = { throw IllegalArgumentException("unknown setting $it") },
  ): ShellConfig {
    // Each accepted key replaces c with a modified copy, so a later key overrides an earlier one.
    // Any failed check throws before a config is returned, and this instance never changes.
    var c = this
    for ((section, raw) in partial) {
      if (section !in SECTIONS) {
        // An unrecognized section reports each of its keys, or itself when
        // it has none.
        if (raw is JsonObject && raw.isNotEmpty())
          // For example, {"extra": {"a": 1, "b": 2}} reports "extra.a" and "extra.b", while
          // {"extra": 5} and {"extra": {}} both report "extra".
          raw.keys.forEach { unknown("$section.$it") } else unknown(section)
        continue
      }
      // A known section that is not an object throws here whatever the unknown callback does; for
      // example "storage": 5 fails even when called from read.
      val obj = raw as? JsonObject
        ?: throw IllegalArgumentException("$section must be an object")
      // The key is matched as a full "section.key" path. A key the when does not list, even inside
      // a known section, falls through to the else branch.
      for ((key, value) in obj) c = when ("$section.$key") {
        "viewport.mechanism" -> c.copy(viewportMechanism =
          string(value, "viewport.mechanism").also { m ->
            require(m in MECHANISMS) {
              "viewport.mechanism must be one of ${MECHANISMS.joinToString()}"
            }
          })
        "viewport.profile" -> c.copy(viewportProfile =
          string(value, "viewport.profile").also { id ->
            require(PROFILE_ID.matches(id)) {
              "viewport.profile is not a Display Profile identifier"
            }
          })
        "viewport.turn" -> c.copy(viewportTurn =
          string(value, "viewport.turn").also { turn ->
            require(turn in Turn.WIRE) {
              "viewport.turn must be one of ${Turn.WIRE.joinToString()}"
            }
          })
        "viewport.turnMechanism" -> c.copy(viewportTurnMechanism =
          string(value, "viewport.turnMechanism").also { m ->
            require(m in TurnMechanism.ALL) {
              "viewport.turnMechanism must be one of ${TurnMechanism.ALL.joinToString()}"
            }
          })
        "storage.quotaBytes" -> {
          // takeUnless drops quoted numbers such as "2000000", and longOrNull gives null for
          // fractions such as 1.5. Either case then fails the require. For example, 1048575 is
          // rejected and 1048576 is accepted.
          val bytes = (value as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)
            ?.longOrNull
          // No upper bound; at least one mebibyte.
          require(bytes != null && bytes >= 1_048_576L) {
            "storage.quotaBytes must be an integer of at least 1048576"
          }
          c.copy(storageQuotaBytes = bytes)
        }
        "preset.allowPrivateHosts" -> c.copy(presetAllowPrivateHosts =
          (value as? JsonArray ?: throw IllegalArgumentException(
            "preset.allowPrivateHosts must be an array"
          )).map { host ->
            string(host, "preset.allowPrivateHosts[]").lowercase().also { h ->
              require(HOST.matches(h)) { "not a host or host:port: $h" }
            }
          }.toSet())
        "test.disableCsp" -> c.copy(testDisableCsp =
          (value as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.booleanOrNull
            ?: throw IllegalArgumentException("test.disableCsp must be true or false"))
        "test.leaveSocketFilterOff" -> c.copy(testLeaveSocketFilterOff =
          (value as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.booleanOrNull
            ?: throw IllegalArgumentException(
              "test.leaveSocketFilterOff must be true or false"
            ))
        "test.leavePageGuardOff" -> c.copy(testLeavePageGuardOff =
          (value as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.booleanOrNull
            ?: throw IllegalArgumentException(
              "test.leavePageGuardOff must be true or false"
            ))
        "test.leaveMediaIntegrityOn" -> c.copy(testLeaveMediaIntegrityOn =
          (value as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.booleanOrNull
            ?: throw IllegalArgumentException(
              "test.leaveMediaIntegrityOn must be true or false"
            ))
        "test.leaveStageWindowOff" -> c.copy(testLeaveStageWindowOff =
          (value as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.booleanOrNull
            ?: throw IllegalArgumentException(
              "test.leaveStageWindowOff must be true or false"
            ))
        "test.leavePictureHoldOff" -> c.copy(testLeavePictureHoldOff =
          (value as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.booleanOrNull
            ?: throw IllegalArgumentException(
              "test.leavePictureHoldOff must be true or false"
            ))
        "test.trustCertificateSha256" -> c.copy(
          testTrustCertificateSha256 = string(
            value,
            "test.trustCertificateSha256",
          ).also { fingerprint ->
            require(fingerprint.isEmpty() || SHA256_HEX.matches(fingerprint)) {
              "test.trustCertificateSha256 must be 64 lowercase hexadecimal digits, " +
                "or empty"
            }
          }
        )
        "capture.enabled" -> c.copy(capture = c.capture.copy(enabled =
          (value as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.booleanOrNull
            ?: throw IllegalArgumentException("capture.enabled must be true or false")))
        "capture.intervalMs" -> c.copy(capture = c.capture.copy(
          intervalMs = whole(value, "capture.intervalMs",
            CaptureSettings.MIN_INTERVAL_MS, CaptureSettings.MAX_INTERVAL_MS)))
        "capture.longestSidePx" -> c.copy(capture = c.capture.copy(
          longestSidePx = whole(value, "capture.longestSidePx",
            CaptureSettings.MIN_SIDE_PX.toLong(), CaptureSettings.MAX_SIDE_PX.toLong()).toInt()))
        "capture.jpegQuality" -> c.copy(capture = c.capture.copy(
          jpegQuality = whole(value, "capture.jpegQuality", 1, 100).toInt()))
        "capture.maxBytes" -> c.copy(capture = c.capture.copy(
          maxBytes = whole(value, "capture.maxBytes",
            CaptureSettings.MIN_BYTES, CaptureSettings.MAX_BYTES)))
        "capture.maxAgeMs" -> c.copy(capture = c.capture.copy(
          maxAgeMs = whole(value, "capture.maxAgeMs",
            CaptureSettings.MIN_AGE_MS, CaptureSettings.MAX_AGE_MS)))
        "capture.pauseLimitMs" -> c.copy(capture = c.capture.copy(
          pauseLimitMs = whole(value, "capture.pauseLimitMs",
            CaptureSettings.MIN_PAUSE_LIMIT_MS, CaptureSettings.MAX_PAUSE_LIMIT_MS)))
        "capture.screenshotLongestSidePx" -> c.copy(capture = c.capture.copy(
          screenshotLongestSidePx =
            whole(value, "capture.screenshotLongestSidePx",
              CaptureSettings.MIN_SIDE_PX.toLong(), CaptureSettings.MAX_SIDE_PX.toLong()).toInt()))
        "capture.screenshotJpegQuality" -> c.copy(capture = c.capture.copy(
          screenshotJpegQuality =
            whole(value, "capture.screenshotJpegQuality", 1, 100).toInt()))
        else -> {
          // The unknown key leaves c unchanged, so with a collecting callback, parsing goes on to
          // the remaining keys.
          unknown("$section.$key")
          c
        }
      }
    }
    // A turn must come with a portrait profile, and a portrait profile with
    // a turn.
    val floors = DisplayProfiles.byId(c.viewportProfile)
    // This check runs only after every key is applied, so the order of turn and profile in the
    // document does not matter. A profile id that byId does not find counts as not portrait.
    // Setting a turn with such an id, or with a landscape profile, fails here.
    if (c.viewportTurn != Turn.NONE.wire) {
      require(floors != null && floors.portrait) {
        "viewport.turn is for a panel that stands on its short side: name a " +
          "portrait Display Profile in viewport.profile with it (this Shell " +
          "carries ${DisplayProfiles.BLUEFIN_55_4K_PORTRAIT.id})"
      }
    } else {
      // With no turn set, an id that byId does not find still passes, provided it matched
      // PROFILE_ID when it was merged.
      require(floors == null || !floors.portrait) {
        "viewport.profile ${c.viewportProfile} is a portrait Display Profile: " +
          "say which way the panel is turned in viewport.turn (clockwise or " +
          "counter-clockwise)"
      }
    }
    return c
  }

  /**
   * Only a JSON string is accepted; a number or boolean throws even though its content would read
   * as text.
   */
  private fun string(v: JsonElement, name: String): String =
    (v as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
      ?: throw IllegalArgumentException("$name must be a string")

  /**
   * The range is inclusive at both ends, and quoted numbers and fractions are rejected as in
   * storage.quotaBytes. For the quality settings, 1 and 100 pass while 0 and 101 throw. Callers
   * narrow the result to Int for the pixel and quality settings.
   */
  private fun whole(v: JsonElement, name: String, min: Long, max: Long): Long {
    val n = (v as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.longOrNull
    return if (n != null && n in min..max) n
    else throw IllegalArgumentException("$name must be a whole number from $min to $max")
  }

  companion object {
    const val MECHANISM_NONE = "none"

    const val MECHANISM_ACTIVITY_DENSITY = "activity-density"

    const val MECHANISM_SYSTEM_DENSITY = "system-density"

    const val MECHANISM_WIDE_VIEWPORT = "wide-viewport"

    /**
     * Has the same value as the constructor's default for viewportMechanism.
     */
    const val DEFAULT_MECHANISM = MECHANISM_WIDE_VIEWPORT

    /**
     * Membership is what merge checks. The order shows up only in the error message that lists the
     * allowed values.
     */
    val MECHANISMS = listOf(
      MECHANISM_WIDE_VIEWPORT,
      MECHANISM_ACTIVITY_DENSITY,
      MECHANISM_SYSTEM_DENSITY,
      MECHANISM_NONE,
    )

    /**
     * An id starts with a lowercase letter or digit and may go on with up to 62 more lowercase
     * letters, digits or hyphens, 63 characters at most; "-abc" and "Abc" fail.
     */
    private val PROFILE_ID = Regex("^[a-z0-9][a-z0-9-]{0,62}$")

    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
    /**
     * Applied after lowercasing, so "Example.Lan" is stored as "example.lan". It checks only the
     * characters and a length of 1 to 255. Colons and brackets are allowed, so a bracketed form
     * with a port such as "[::1]:8080" passes.
     */
    private val HOST = Regex("^[a-z0-9.:\\[\\]-]{1,255}$")
    /**
     * Top-level names outside this set are not parsed; each is reported through the unknown
     * callback instead.
     */
    private val SECTIONS = setOf("viewport", "preset", "storage", "test", "capture")

    /**
     * Boolean switches added later; [toStored] leaves them out while false,
     * and [Read.namesUnset] tells whether a document gave one as false.
     */
    val ADDED_LATER = setOf("test.leaveStageWindowOff", "test.leavePictureHoldOff")

    /**
     * Unknown settings throw through merge's default callback. Invalid JSON throws from the
     * parser, and a top-level value that is not an object fails the cast.
     */
    fun fromJson(text: String): ShellConfig =
      ShellConfig().merge(Json.parseToJsonElement(text) as JsonObject)

    /**
     * Unlike fromJson, this collects unknown paths instead of throwing. Invalid values in known
     * settings still throw.
     */
    fun read(text: String): ShellConfig.Read {
      val json = Json.parseToJsonElement(text) as JsonObject
      val unknown = mutableListOf<String>()
      val config = ShellConfig().merge(json) { unknown += it }
      // Whether the document names any later-added switch as false.
      val namesUnset = ADDED_LATER.any { path ->
        val section = path.substringBefore('.')
        // The split is at the first dot, so "test.leaveStageWindowOff" gives section "test" and
        // key "leaveStageWindowOff".
        val key = path.substringAfter('.')
        (json[section] as? JsonObject)?.get(key) == JsonPrimitive(false)
      }
      // namesUnset comes from the raw document, not from the merged config. Giving a switch as
      // true, or leaving it out, does not set namesUnset.
      return Read(config, unknown, namesUnset)
    }
  }
}
