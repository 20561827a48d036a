/*
 * Sends each Agent call code to the matching ShellHost or slot-store operation and turns the
 * outcome into an IpcReply. A caller first asks lane(what) where the call runs, then calls handle
 * with the raw JSON body and, for file calls, a function that opens the passed stream. Arguments
 * are parsed once into a JsonObject. A missing required string, bad JSON and any exception from
 * the host all become a refused reply that carries the exception's message.
 */
package dev.sytavex.player.shell.ipc

import dev.sytavex.player.shared.PlayerIpc.AgentToShell
import dev.sytavex.player.shell.analytics.PlayerAnalytics
import dev.sytavex.player.shell.json.SafeJson
import dev.sytavex.player.shell.pkg.Durable
import dev.sytavex.player.shell.pkg.InstalledPackage
import dev.sytavex.player.shell.pkg.ManifestValidator
import java.io.InputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Answers the Agent's calls, each through [host]; [handle] never throws. */
class ShellCalls(private val host: ShellHost) {

    /** Where a call runs: the main thread, the file lane or the capture lane. */
    enum class Lane { MAIN, FILES, CAPTURE }

    /**
     * Calls that touch stored files share FILES, and capture calls share CAPTURE. Everything else,
     * including unknown codes, maps to MAIN.
     */
    fun lane(what: Int): Lane = when (what) {
        AgentToShell.CONTENT_STATE, AgentToShell.COLLECT_LOGS, AgentToShell.STAGE_BEGIN,
        AgentToShell.STAGE_FILE, AgentToShell.STAGE_COMMIT, AgentToShell.STAGE_ABORT,
        AgentToShell.ACTIVATE, AgentToShell.REMOVE -> Lane.FILES
        AgentToShell.SCREENSHOT, AgentToShell.LIVE_FRAME, AgentToShell.EXPORT_CAPTURE -> Lane.CAPTURE
        else -> Lane.MAIN
    }

    fun handle(what: Int, json: String?, open: (() -> InputStream)?): IpcReply = try {
        answer(what, json, open)
    } catch (e: InterruptedException) {
        // Restoring the interrupt flag keeps the interruption visible to whatever runs on this
        // thread next.
        Thread.currentThread().interrupt()
        IpcReply.refused("interrupted")
    } catch (e: Exception) {
        // An exception without a message is reported by its class name; for example, an
        // IOException with no message gives "IOException".
        IpcReply.refused(e.message ?: e.javaClass.simpleName)
    }

    private fun answer(what: Int, json: String?, open: (() -> InputStream)?): IpcReply {
        val args = args(json)
        // text accepts only a JSON string. A number, a null or an absent name throws, and handle
        // turns that into a refusal such as "stageId is required".
        fun text(name: String) = (args[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IllegalArgumentException("$name is required")
        // number is null when the value is absent or cannot be read as a Long, and each call
        // supplies its own default. flag treats anything but a readable boolean as false.
        fun number(name: String) = (args[name] as? JsonPrimitive)?.longOrNull
        fun flag(name: String) = (args[name] as? JsonPrimitive)?.booleanOrNull ?: false
        fun done(why: String?) = if (why == null) IpcReply.ok() else IpcReply.refused(why)
        // stream is a lambda, so a missing descriptor is an error only for the calls that actually
        // read a file.
        val stream = { (open ?: throw IllegalArgumentException("a file descriptor is required"))() }
        return when (what) {
            AgentToShell.STATE -> IpcReply.ok(host.stateJson())
            AgentToShell.RELOAD -> if (host.reload()) IpcReply.ok() else IpcReply.refused("no Package is active")
            AgentToShell.SHOW_PAIRING -> done(host.showPairing(json))
            AgentToShell.HIDE_PAIRING -> { host.hidePairing(); IpcReply.ok() }
            AgentToShell.CONTENT_STATE -> done(host.setContentState(json))
            AgentToShell.ANALYTICS -> done(host.setAnalytics(json))
            // There are three outcomes here: null means the fault was sent, ANALYTICS_OFF is still
            // a success with sent=false, and any other reason is a refusal.
            AgentToShell.FAULT_RAISED -> when (val why = host.faultRaised(json)) {
                null -> IpcReply.ok(buildJsonObject { put("sent", true) })
                PlayerAnalytics.ANALYTICS_OFF -> IpcReply.ok(buildJsonObject { put("sent", false) })
                else -> IpcReply.refused(why)
            }
            AgentToShell.UPDATE_PENDING -> {
                // Unlike text(), an absent or non-string version passes null and is not refused.
                host.updatePending((args["version"] as? JsonPrimitive)?.takeIf { it.isString }?.content, number("deadlineSeconds"))
                IpcReply.ok()
            }
            AgentToShell.APPLY_PRESET -> IpcReply.ok(host.applyPreset(args))
            AgentToShell.SOFT_RESTORE -> IpcReply.ok(host.softRestore())
            AgentToShell.COLLECT_LOGS -> {
                // Without bounds, the window covers everything, from 0 to Long.MAX_VALUE.
                val file = host.collectLogs(number("fromMs") ?: 0L, number("toMs") ?: Long.MAX_VALUE)
                    ?: return IpcReply.refused("no log to collect")
                IpcReply.ok(file = file)
            }
            AgentToShell.SCREENSHOT -> host.screenshot().let { (file, meta) -> IpcReply.ok(meta, file) }
            // The defaults are a maximum side of 640, a quality of 50 and a limit of 65536 bytes.
            AgentToShell.LIVE_FRAME -> host.liveFrame(
                (number("maxSide") ?: 640L).toInt(), (number("quality") ?: 50L).toInt(),
                (number("maxBytes") ?: 65536L).toInt(),
            ).let { (bytes, meta) -> IpcReply.okBytes(meta, bytes) }
            AgentToShell.EXPORT_CAPTURE -> host.exportCapture(
                number("fromMs") ?: 0L, number("toMs") ?: Long.MAX_VALUE, flag("frozen"), flag("includeLogs"),
            ).let { (file, meta) -> IpcReply.ok(meta, file) }
            AgentToShell.STAGE_BEGIN -> {
                // Reading one byte past the limit detects an oversized manifest without reading
                // the whole stream. With a limit of N, N bytes pass and N+1 bytes are refused.
                val bytes = stream().use { it.readNBytes(ManifestValidator.MAX_MANIFEST_BYTES + 1) }
                if (bytes.size > ManifestValidator.MAX_MANIFEST_BYTES) return IpcReply.refused("the manifest is too large")
                // The digest is taken over the bytes actually read, and stageBegin compares it
                // again, so the reply's manifestSha256 names exactly these bytes.
                val sha = Durable.sha256(bytes)
                val needed = host.slots.stageBegin(text("stageId"), sha, bytes)
                IpcReply.ok(buildJsonObject {
                    put("manifestSha256", sha)
                    put("needed", JsonArray(needed.map { JsonPrimitive(it) }))
                })
            }
            AgentToShell.STAGE_FILE -> {
                // use closes the stream whether stageFile returns or throws.
                stream().use { host.slots.stageFile(text("stageId"), text("sha256"), it) }
                IpcReply.ok()
            }
            AgentToShell.STAGE_COMMIT -> {
                val pkg = host.slots.stageCommit(text("stageId"))
                IpcReply.ok(buildJsonObject { put("slot", slotJson(pkg)) })
            }
            AgentToShell.STAGE_ABORT -> { host.slots.stageAbort(text("stageId")); IpcReply.ok() }
            AgentToShell.ACTIVATE -> {
                host.slots.activate(text("manifestSha256"))
                // This runs only after activate returns, so an activation that throws sends no
                // change notice.
                host.activeSlotChanged("agent-activate")
                IpcReply.ok()
            }
            AgentToShell.REMOVE -> {
                val removed = host.remove(text("id"))
                IpcReply.ok(buildJsonObject { put("removed", removed) })
            }
            else -> IpcReply.refused("no call $what")
        }
    }

    /** The call's JSON object; an absent body is an empty object. */
    private fun args(json: String?): JsonObject {
        // An absent body is allowed for calls without arguments. A body that is present must parse
        // to an object, so "[]" or "1" is refused.
        if (json == null) return JsonObject(emptyMap())
        return when (val parsed = SafeJson.parse(json)) {
            is SafeJson.Result.Bad -> throw IllegalArgumentException(parsed.reason)
            is SafeJson.Result.Ok -> parsed.element as? JsonObject
                ?: throw IllegalArgumentException("the call's JSON is not an object")
        }
    }

    companion object {
        /** A slot as the state report and the Agent see it; null for an empty slot. */
        fun slotJson(pkg: InstalledPackage?): JsonElement = if (pkg == null) JsonNull else buildJsonObject {
            put("id", pkg.id)
            put("version", pkg.version)
            put("manifestSha256", pkg.manifestSha256)
        }
    }
}
