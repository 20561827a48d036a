package dev.sytavex.player.shell.config

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Persists the operator-managed shell config ([file]) and the preset overlay ([presetFile], `shell-preset.json` next to
 * it by default).
 *
 * It keeps the operator **own** layer and the **preset** overlay separate:
 *  - [own] is the operator layer. It is what a `PATCH` ([update]) merges into; the preset never folds into it.
 *  - [preset] is the pushed overlay (loaded from its own durable file). The EFFECTIVE merged view [get] reports is
 *    [preset] over [own]; see [ShellPreset.over].
 *
 * Reads are lenient ([ShellConfig.read] / [ShellPreset.parse]) — a missing or unreadable file falls back to defaults /
 * no preset, and unknown keys of the own-config file are hoisted to [unknownInFile]. Writes go to a `.tmp` file that is
 * then renamed over the target, and update [get] before returning. [current] is a `@Volatile` snapshot, so [get] takes
 * no lock.
 */
internal class ShellConfigStore(
    private val file: File,
    private val presetFile: File = File(file.parentFile, PRESET_FILE),
) {
    /** The parsed own-config file; null when it is absent or unreadable. */
    private val read = load()

    /** Unknown top-level keys of the own-config file; empty otherwise. */
    val unknownInFile: List<String> = read?.unknown.orEmpty()

    /** The operator layer; defaults when no own-config file was read. */
    private var own: ShellConfig = read?.config ?: ShellConfig()

    /** The preset overlay (its own durable file); empty when there is none. */
    private var preset: ShellPreset = loadPreset()

    init {
        // A read with unset names and no unknown top-level keys is rewritten in the stored form so the defaulted fields
        // are persisted. A failed rewrite is ignored.
        if (read != null && read.namesUnset && read.unknown.isEmpty()) {
            try {
                // Only the defaulted names are added. A failed rewrite leaves the file as it was,
                // and the store still starts.
                write(file, read.config.toStored().toString())
            } catch (_: Exception) {
            }
        }
    }

    @Volatile
    private var current: ShellConfig = preset.over(own)

    /** The effective shell config — the preset overlay drawn over the operator own-config. */
    fun get(): ShellConfig = current

    /**
     * Merge the [partial] operator object into the operator layer, persist it, and return the new effective config. The
     * merge preserves every field [partial] omits ([ShellConfig.merge]).
     */
    @Synchronized
    fun update(partial: JsonObject): ShellConfig {
        val merged = own.merge(partial)
        // Persist before touching memory: if write throws, own and current keep their old values,
        // so get() never reports a merge that was not stored.
        write(file, merged.toStored().toString())
        own = merged
        current = preset.over(merged)
        return current
    }

    /**
     * Outcome of a pushed preset: the per-field [reports], the store paths of the effective values that [changed], and
     * [recreate] — `true` when any change other than `capture` is among them.
     */
    class PresetOutcome(
        val reports: Map<String, ShellPreset.Report>,
        val changed: List<String>,
        val recreate: Boolean,
    )

    /**
     * Parse and persist a pushed preset on [presetFile], returning a [PresetOutcome]. A preset with no accepted fields
     * deletes the file; otherwise it is written when it differs from the current one or the file is missing. The
     * effective config is recomputed (preset over own).
     */
    @Synchronized
    fun applyPreset(json: JsonObject): PresetOutcome {
        val parsed = ShellPreset.parse(json)
        /**
         * Captured before current is replaced, so the diff below compares the previous and new
         * effective views.
         */
        val oldEffective = current
        val newEffective = parsed.preset.over(own)
        /**
         * Unlike update, a failed write throws before preset and current change. The result of
         * delete is ignored, so a file that stays behind is reloaded on the next start.
         */
        if (parsed.accepted.isEmpty()) presetFile.delete()
        else if (parsed.preset != preset || !presetFile.isFile) write(presetFile, parsed.accepted.toString())
        preset = parsed.preset
        current = newEffective
        // Only effective values that actually changed are reported; every change but capture forces a recreate.
        val changed = buildList {
            // These five fields are all reported under the single path "displayProfile".
            if (oldEffective.profile != newEffective.profile
                || oldEffective.viewportProfile != newEffective.viewportProfile
                || oldEffective.viewportMechanism != newEffective.viewportMechanism
                || oldEffective.viewportTurn != newEffective.viewportTurn
                || oldEffective.viewportTurnMechanism != newEffective.viewportTurnMechanism
            ) add(ShellPreset.DISPLAY_PROFILE)
            if (oldEffective.capture != newEffective.capture) add(ShellPreset.CAPTURE)
            if (oldEffective.presetAllowPrivateHosts != newEffective.presetAllowPrivateHosts) {
                add(ShellPreset.ALLOW_PRIVATE_HOSTS)
            }
            if (oldEffective.storageQuotaBytes != newEffective.storageQuotaBytes) add(ShellPreset.QUOTA_BYTES)
        }
        /**
         * For example, ["capture"] gives false, while ["capture", "storage.quotaBytes"] gives
         * true.
         */
        val recreate = changed.any { it != ShellPreset.CAPTURE }
        return PresetOutcome(parsed.reports, changed, recreate)
    }

    /** Write of [text] to [target]: write `<target>.tmp` then rename over it (renameTo, with a plain-write fallback). */
    private fun write(target: File, text: String) {
        // The temporary file sits beside the target, so the rename stays within one directory.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeText(text)
        // renameTo returns false rather than throwing, and then the text is written straight to
        // the target.
        if (!tmp.renameTo(target)) {
            target.writeText(text)
            tmp.delete()
        }
    }

    private fun loadPreset(): ShellPreset =
        try {
            if (presetFile.isFile) {
                // A top-level value that is not an object fails the cast and lands in the catch as
                // an empty preset.
                ShellPreset.parse(Json.parseToJsonElement(presetFile.readText()) as JsonObject).preset
            } else {
                ShellPreset()
            }
        } catch (_: Exception) {
            ShellPreset()
        }

    /** Null when the file is absent OR unreadable — both resolve to defaults. */
    private fun load(): ShellConfig.Read? =
        try {
            if (file.isFile) ShellConfig.read(file.readText()) else null
        } catch (_: Exception) {
            null
        }

    companion object {
        /** Default name of the preset file, next to the own-config file. */
        const val PRESET_FILE = "shell-preset.json"
    }
}
