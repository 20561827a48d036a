/*
 * Holds the Shell's process-wide state and answers the control link through the ShellHost methods.
 * attachBaseContext runs a pending Soft Restore wipe and sets up the socket filter before any
 * storage is opened. onCreate then adds the log sinks and builds the package store, the settings,
 * the Diagnostic Capture and the agent link, and it starts the Fence last, once its callbacks are
 * set. Calls that touch the screen are posted to the main looper, where they reach the attached
 * ShellActivity if there is one, and many changes end with a fresh stateJson report to the agent.
 * Readiness is tracked by manifest hash in readySlot and counts only while that hash matches the
 * active package.
 */
package dev.sytavex.player.shell

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import dev.sytavex.player.shell.analytics.ExceptionInput
import dev.sytavex.player.shell.analytics.PlayerAnalytics
import dev.sytavex.player.shell.analytics.UpstreamTransport
import dev.sytavex.player.shell.capture.CaptureBuffer
import dev.sytavex.player.shell.capture.CaptureUnavailable
import dev.sytavex.player.shell.config.ShellConfigStore
import dev.sytavex.player.shell.config.ShellPreset
import dev.sytavex.player.shell.content.AnalyticsSink
import dev.sytavex.player.shell.content.ContentLiveness
import dev.sytavex.player.shell.content.ContentStates
import dev.sytavex.player.shell.display.DisplayProfiles
import dev.sytavex.player.shell.display.Picture
import dev.sytavex.player.shell.display.TurnFallback
import dev.sytavex.player.shell.ipc.AgentLink
import dev.sytavex.player.shell.ipc.ShellCalls
import dev.sytavex.player.shell.ipc.ShellHost
import dev.sytavex.player.shell.log.LogExports
import dev.sytavex.player.shell.log.LogFile
import dev.sytavex.player.shell.log.ShellLog
import dev.sytavex.player.shell.pairing.Pairing
import dev.sytavex.player.shell.pkg.InstalledPackage
import dev.sytavex.player.shell.pkg.PackageStore
import dev.sytavex.player.shell.pkg.SlotStore
import dev.sytavex.player.shell.runtime.Fence
import dev.sytavex.player.shell.runtime.PackageProfiles
import dev.sytavex.player.shell.runtime.SocketFilter
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.io.IOException
import java.time.Instant

/**
 * Process-lifetime Shell state: the Package store, the content state, the Shell's own settings,
 * the Diagnostic Capture, and the control link.
 */
class ShellApplication : Application(), ShellHost {

    /** Per-package storage generations. */
    val profiles: PackageProfiles by lazy {
        // Lazy because property initializers run at construction, before attachBaseContext gives
        // the application a base context, and filesDir cannot be read then. The path is resolved
        // on first use instead.
        PackageProfiles(File(filesDir, "storage-generations.json"))
    }
    /** Answers the calls of the control link. */
    val calls: ShellCalls by lazy { ShellCalls(this) }
    /** The per-slot content state (context, capabilities, proxy credentials). */
    val contentStates: ContentStates by lazy {
        // Read from its JSON file on first access. remove prunes it down to the slot names still
        // in the store.
        ContentStates(File(filesDir, "content-state.json"))
    }
    /** The Shell's own embedded collector. */
    val embedded: PlayerAnalytics by lazy {
        // Both transport lambdas call config.get() each time they are invoked, so they see the
        // settings in force at that moment rather than at construction. capturePaused also reads
        // the capture control live. All three depend on config and capture, which are assigned
        // only in onCreate.
        PlayerAnalytics(
            UpstreamTransport({
                config.get().presetAllowPrivateHosts.toSet()
            }, { connection ->
                VariantHooks.prepareProxyConnection(
                    connection,
                    config.get().testTrustCertificateSha256,
                )
            }),
            playerVersion = BuildConfig.VERSION_NAME,
            capturePaused = { capture.control.isPaused },
        )
    }

    /** Where analytics events go. Starts as the Shell's own collector. */
    @Volatile
    var analytics: AnalyticsSink = AnalyticsSink { packageId, packageVersion, event, visitorSession, tMs ->
        embedded.accept(packageId, packageVersion, event, visitorSession, tMs)
    }
    /**
     * Assigned in onCreate. The ShellHost calls, stateJson and the slots property all read it, so
     * none of them may run before onCreate has finished.
     */
    lateinit var store: PackageStore
        private set
    internal lateinit var config: ShellConfigStore
        private set
    lateinit var agent: AgentLink
        private set
    lateinit var capture: CaptureBuffer
        private set
    /**
     * Unlike the lateinit fields above, logFile has a public setter. onCreate hands it to both the
     * file sink and the CaptureBuffer.
     */
    lateinit var logFile: LogFile
    /**
     * Its clear() runs once in onCreate, and collectLogs builds its copies through it.
     */
    private lateinit var logExports: LogExports

    /**
     * Each use here reads it once. A null value means there is no screen, so posted work does
     * nothing, except in show, which launches the activity instead.
     */
    var activity: ShellActivity? = null
    /**
     * Written only on the main looper, by showPairing and hidePairingNow. A non-null value means a
     * code is on screen, and stateJson reports this as pairingShowing.
     */
    var pairing: Pairing? = null
        private set

    /** Bytes a Soft Restore removed on the way up, logged in [onCreate]. */
    private var pendingRestoreNote: Long? = null

    /**
     * Holds the manifestSha256 of the load that last reported ready, or null after
     * presentationLoading. ready() compares it with the active package on every call, so switching
     * slots makes ready false without this field being cleared.
     */
    @Volatile
    private var readySlot: String? = null
    /** Whether a Visitor Session is on. Setting it logs the change and tells the engine, the sink and the state report. */
    @Volatile
    var visitorSession = false
        set(active) {
            // Setting the same value returns before anything is logged or reported. This lets
            // presentationLoading set false on every load without adding noise.
            if (field == active) return
            field = active
            ShellLog.lifecycle(
                "visitor-session",
                if (active) "a Visitor Session began" else "the Visitor Session ended",
                mapOf("active" to active),
            )
            // The engine is told first. The sink is told only when a package is active, and it
            // gets that package's id and the current wall-clock time.
            try {
                embedded.engine.visitorSession(active)
                val pkg = store.active()
                if (pkg != null) {
                    analytics.visitorSession(pkg.id, active, System.currentTimeMillis())
                }
            } catch (_: Exception) {
                // Advisory only; a collection problem must not affect presentation.
            }
            // Posted even when the setter runs on another thread, so the state report is built and
            // sent from the main looper.
            main.post { agent.reportState(stateJson().toString()) }
        }

    /**
     * Every post in this class goes through this handler. Screen work, state reports and pairing
     * timers therefore run on the main thread, in the order they were posted.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single instance, so that removeCallbacks can cancel a pending expiry before a new code
     * schedules its own.
     */
    private val pairingExpiry = Runnable { hidePairingNow("expired") }

    /** Picture mismatches, reset when the settings change. */
    val pictureMismatches: Picture.Mismatches = Picture.Mismatches()

    /** Forced returns to the upright Turn, reset when the settings change. */
    val turnReturns: TurnFallback.Returns = TurnFallback.Returns()

    /**
     * Reads store, so it is valid only after onCreate.
     */
    override val slots: SlotStore get() = store.slots

    override fun attachBaseContext(base: Context) {
        // Runs before onCreate and before any lazy store is touched. The wipe needs only the base
        // context, so it runs while nothing holds the Shell's files open.
        super.attachBaseContext(base)
        // Before anything touches storage: a pending Soft Restore wipes what the Shell holds.
        val removed = SoftRestoreWipe.runIfPending(base)
        // Kept until onCreate, which logs it once the log sinks are added.
        if (removed != null) pendingRestoreNote = removed
        // Installed before the rest of the process is set up.
        SocketFilter.mustHave = BuildConfig.SOCKET_FILTER_REQUIRED
        // A variant hook may ask to leave the filter off for this context. Otherwise the filter is
        // installed here, and announceSocketFilter reports the verdict later in onCreate.
        if (VariantHooks.leaveSocketFilterOff(base)) SocketFilter.leaveOff() else SocketFilter.install()
    }

    override fun onCreate() {
        super.onCreate()
        // Both sinks first, so the records the rest of this method writes already land in the
        // log folder.
        logFile = LogFile(File(filesDir, "logs"))
        // The count of copies removed is held and logged only after both sinks below exist.
        logExports = LogExports(cacheDir)
        val swept = logExports.clear()
        // Logcat sink. It writes one line per record as "kind code: message", plus a space and the
        // data when the record has any. For example, kind audit with code socket-filter-up gives
        // "audit socket-filter-up: " followed by the message.
        ShellLog.addSink { record ->
            val line = "${record.kind} ${record.code}: ${record.message}" +
                (record.data?.let { " $it" } ?: "")
            when (record.level) {
                ShellLog.Level.ERROR -> Log.e(ShellLog.TAG, line)
                ShellLog.Level.WARN -> Log.w(ShellLog.TAG, line)
                ShellLog.Level.INFO -> Log.i(ShellLog.TAG, line)
            }
        }
        // File sink. It writes one JSON line per record, stamped with the record's own time.
        // collectLogs later reads this file by a fromMs to toMs range.
        ShellLog.addSink { record -> logFile.append(record.atMillis, record.toJson().toString()) }
        // Copies of the log that an earlier run left in the cache were removed above.
        if (swept > 0) {
            ShellLog.lifecycle(
                "log-copies-removed",
                "removed copies of the log that an earlier run left in the cache",
                mapOf("count" to swept),
            )
        }
        // The store's level words map onto ShellLog levels: "error" and "warn" map as named, and
        // any other word becomes INFO. Every store message is logged under kind lifecycle with
        // code slots.
        store = PackageStore(filesDir) { level, message ->
            ShellLog.log(
                when (level) {
                    "error" -> ShellLog.Level.ERROR
                    "warn" -> ShellLog.Level.WARN
                    else -> ShellLog.Level.INFO
                },
                "lifecycle", "slots", message,
            )
        }
        config = ShellConfigStore(File(filesDir, CONFIG_FILE))
        // Setting names the file holds but this Shell does not know are warned about. Only the
        // first 20 names go into the record, so the line stays bounded however many there are.
        if (config.unknownInFile.isNotEmpty()) {
            ShellLog.log(
                ShellLog.Level.WARN, "lifecycle", "settings-not-known",
                "the settings file names settings this Shell does not know, which a later Shell " +
                    "wrote; they are left out and the rest is in force",
                mapOf("settings" to config.unknownInFile.take(20).joinToString(", ")),
            )
        }
        // The capture reads its settings through a lambda, so a preset that changes the capture
        // settings reaches it without a new buffer being built.
        capture = CaptureBuffer(cacheDir, { config.get().capture }, logFile)
        // Created here but bound only further down, after onBound is set and the capture has
        // started.
        agent = AgentLink(this)
        // Each time the agent binds, report readiness and state.
        agent.onBound = {
            readyJson()?.let { agent.reportReady(it) }
            agent.reportState(stateJson().toString())
        }
        // The byte count came from attachBaseContext. It is logged only now because the sinks did
        // not exist then.
        pendingRestoreNote?.let { removed ->
            ShellLog.lifecycle(
                "soft-restore-done",
                "Soft Restore: the Shell removed what it held before it started",
                mapOf("removedBytes" to removed),
            )
        }
        // A collector configuration the engine received is handed to the activity, if one is up.
        embedded.engine.onCollectorConfig = { setting ->
            main.post { activity?.analyticsConfig(setting) }
        }
        ShellLog.lifecycle(
            "shell-start", "Shell started",
            mapOf(
                "version" to BuildConfig.VERSION_NAME,
                "buildType" to BuildConfig.BUILD_TYPE,
                "devBuild" to VariantHooks.DEV_BUILD,
            ),
        )
        // Fence.mustHave and all Fence callbacks are set before Fence.start, so no early event
        // finds a missing handler.
        VariantHooks.onApplicationCreate(this)
        // Started before announceSocketFilter, so the Fault that the announcement may raise has a
        // running capture to freeze.
        capture.start()
        // onBound is already set, so the first bind reports state, and ready if it holds.
        agent.bind()
        announceSocketFilter()
        // All the Fence settings and callbacks below are assigned before Fence.start, which comes
        // last.
        Fence.mustHave = BuildConfig.FENCE_REQUIRED
        // The callbacks act only through an attached activity. With no activity, a lost Fence has
        // no presentation here to cut.
        Fence.onLost = { activity?.cutPresentation("fence-lost") }
        Fence.onHoldingChanged = { activity?.showHolding() }
        Fence.onDownTooLong = { state ->
            raiseFault(
                "fence-down",
                "the Fence is installed but its tunnel is not up; nothing is shown",
                mapOf("state" to state),
            )
        }
        // loads says whether this build still presents a Package without a Fence. It picks the
        // message and is reported as presents.
        Fence.onAbsent = { word, loads ->
            raiseFault(
                "fence-absent",
                if (loads) "there is no Fence on this device; this debug build shows a Package without one"
                else "there is no Fence on this device that the Shell can use; nothing is shown",
                mapOf(
                    "found" to word,
                    "presents" to loads,
                    "buildType" to BuildConfig.BUILD_TYPE,
                ),
            )
        }
        // Started last, after every handler above is in place.
        Fence.start(this)
    }

    /**
     * Logs whether the socket filter is up; when it is not, logs an error and raises a Fault.
     */
    private fun announceSocketFilter() {
        // A missing verdict is treated the same as one that is not up.
        val verdict = SocketFilter.verdict
        if (verdict != null && verdict.up) {
            ShellLog.info(
                "audit", "socket-filter-up",
                "this process can make no inet socket but a TCP stream; every attempt at start-up was refused",
                SocketFilter.facts,
            )
            return
        }

        // ready picks the wording. True means this build presents anyway, which the messages say
        // only a debug build does. False means nothing is shown.
        val mayPresent = SocketFilter.ready
        ShellLog.log(
            ShellLog.Level.ERROR, "audit", "socket-filter-failed",
            if (mayPresent) "the socket filter is not up: the Web Runtime can still make datagram sockets. " +
                "Only a debug build loads a Package like this"
            else "the socket filter is not up, and this build loads nothing without it",
            SocketFilter.facts,
        )
        // The fault detail is the filter's facts plus presents and buildType. If the facts hold a
        // key with either name, the map on the right of the plus replaces it.
        raiseFault(
            "socket-filter-failed",
            if (mayPresent) "the Shell could not take datagram sockets away from itself; this debug build shows a Package all the same"
            else "the Shell could not take datagram sockets away from itself; nothing is shown",
            SocketFilter.facts + mapOf("presents" to mayPresent, "buildType" to BuildConfig.BUILD_TYPE),
        )
    }

    /**
     * A Shell Fault became known. It is logged, the Diagnostic Capture is frozen, an exception, if
     * given, is handed to the collector (best effort), and the control link learns of it together
     * with the replay session, if any.
     */
    fun raiseFault(
        kind: String,
        message: String,
        detail: Map<String, Any?> = emptyMap(),
        exception: ExceptionInput? = null,
    ) {
        // Logged first. The JSON below takes its time and data from the returned entry, not from
        // the arguments.
        val entry = ShellLog.fault(kind, message, detail)
        // Frozen before any of the collector or store calls that follow, so a failure in them
        // cannot stop the freeze.
        capture.freeze(kind)
        // The collector and store calls are each wrapped in their own try block. A failure drops
        // only that part of the body, and the Fault still reaches the agent.
        val sessionId = try {
            embedded.replaySessionId()
        } catch (_: Exception) {
            null
        }
        // A failed hold leaves ref out of the body, as it is when no exception was given.
        val ref = exception?.let { try { embedded.hold(it) } catch (_: Exception) { null } }
        val pkg = try {
            store.active()
        } catch (_: Exception) {
            null
        }
        // The body holds kind, an ISO-8601 at, an optional package with id and version, detail
        // with the message plus the entry's data, an optional replay with sessionId, and an
        // optional ref.
        val body = buildJsonObject {
            put("kind", kind)
            put("at", Instant.ofEpochMilli(entry.atMillis).toString())
            pkg?.let {
                put(
                    "package",
                    buildJsonObject {
                        put("id", it.id)
                        put("version", it.version)
                    },
                )
            }
            put(
                "detail",
                buildJsonObject {
                    put("message", message)
                    // These keys are added after message, so a data key named message replaces the
                    // message text.
                    entry.data?.forEach { (k, v) -> put(k, v) }
                },
            )
            sessionId?.let {
                put("replay", buildJsonObject { put("sessionId", it) })
            }
            ref?.let { put("ref", it) }
        }
        agent.reportFault(body.toString())
    }

    /** Shows the active package again, at the given path if there is one. */
    fun reload(path: String?, cause: String): Boolean {
        // With no active package it returns false and posts nothing. Otherwise it posts the show
        // and returns true before the show runs.
        store.active() ?: return false
        show(path, cause)
        return true
    }

    /**
     * The agent's reload passes no path, so the presentation is shown without one.
     */
    override fun reload(): Boolean = reload(null, "agent")

    override fun activeSlotChanged(cause: String) {
        show(null, cause)
    }

    override fun remove(id: String): Boolean {
        // Read before the removal, because the state before removal decides whether the screen
        // must switch.
        val wasActive = store.active()?.id == id
        // A null from the store means nothing was removed. The method then returns false and
        // changes nothing else.
        store.remove(id) ?: return false
        // Content state is pruned to the names of the slots that remain, so state for slots no
        // longer present is dropped.
        contentStates.prune(store.slots.slots().names())
        if (wasActive) activeSlotChanged("agent-remove")
        // Posted after the screen lets go of the Package, so its storage is cleared once its
        // runtime is gone.
        main.post { profiles.forget(id) }
        return true
    }

    private fun show(path: String?, cause: String) {
        // Runs on the main thread. With an activity up, the presentation restarts in place. With
        // none, ShellActivity is launched, and FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from an application context.
        main.post {
            val act = activity
            if (act != null) {
                act.startPresentation(path, cause, true)
            } else {
                startActivity(
                    Intent(this, ShellActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }

    /** The Presentation is loading again. */
    fun presentationLoading() {
        // Cleared first, so ready() stays false until presentationReady arrives for the new load.
        readySlot = null
        // The capture control is told of the reload before the Visitor Session is ended below.
        capture.control.reloaded()
        // A new load ends the Visitor Session.
        visitorSession = false
    }

    /** The Presentation reported ready. Only the active slot counts. */
    fun presentationReady(pkg: InstalledPackage) {
        // A ready report whose manifest hash is no longer the active one is ignored completely.
        if (store.active()?.manifestSha256 != pkg.manifestSha256) return
        // A repeated ready from the same load logs nothing and sends no state report. The ready
        // report is still sent each time.
        val wasReady = readySlot == pkg.manifestSha256
        readySlot = pkg.manifestSha256
        if (!wasReady) {
            ShellLog.lifecycle(
                "presentation-ready", "the Presentation says it is ready",
                mapOf("package" to pkg.id, "version" to pkg.version, "manifestSha256" to pkg.manifestSha256),
            )
        }
        readyJson()?.let { agent.reportReady(it) }
        if (!wasReady) agent.reportState(stateJson().toString())
    }

    override fun ready(): Boolean {
        // True only when a ready report was seen and the active package still has that hash. For
        // example, after a switch to a slot with another hash it stays false until that slot
        // reports ready.
        val slot = readySlot ?: return false
        val active = store.active() ?: return false
        return active.manifestSha256 == slot
    }

    private fun readyJson(): String? {
        if (!ready()) return null
        // Reached only after ready() passed, so readySlot is not null here.
        return buildJsonObject { put("manifestSha256", readySlot) }.toString()
    }

    override fun visitorSessionActive(): Boolean = visitorSession

    override fun applyPreset(json: JsonObject): JsonObject {
        // When outcome.changed is empty, nothing is logged, nothing is recreated and no state
        // report is posted.
        val outcome = config.applyPreset(json)
        if (outcome.changed.isNotEmpty()) {
            ShellLog.lifecycle(
                "preset", "the Configuration Preset changed settings of the Shell",
                mapOf(
                    "changed" to outcome.changed.joinToString(","),
                    "displayProfile" to DisplayProfiles.inForce(config.get()).id,
                ),
            )
            // Some settings are read only when an Activity starts: recreate the one that is up.
            if (outcome.recreate) {
                // configChanged also resets the picture and turn counters before it posts the
                // recreate.
                configChanged()
            }
            // A changed settings file changes the reported state; say so.
            main.post { agent.reportState(stateJson().toString()) }
        }

        // When nothing changed, the reports also say whether the activity is upright and
        // whether a View turned it.
        val reports = if (outcome.changed.isEmpty()) {
            // The activity is read at each step. With none attached, both reasons are passed as
            // null.
            outcome.reports
                .let { ShellPreset.uprightOrFailed(it, activity?.notUprightBecause) }
                .let { ShellPreset.turnedByItsOwnView(it, activity?.turnedByItsOwnViewBecause) }
        } else {
            outcome.reports
        }

        return ShellPreset.reply(reports, outcome.changed)
    }

    override fun softRestore(): JsonObject {
        // The request is recorded first. The next process's attachBaseContext finds it and wipes
        // before any store is opened.
        SoftRestoreWipe.request(this)
        ShellLog.lifecycle(
            "soft-restore",
            "Soft Restore: the Shell ends its process and removes what it holds when it starts again",
        )
        // The task is finished and the process killed shortly after this reply.
        main.postDelayed({
            // Runs RESTORE_EXIT_DELAY_MILLIS after the post, so the reply returned below can go
            // out before the process is killed.
            activity?.finishAndRemoveTask()
            android.os.Process.killProcess(android.os.Process.myPid())
        }, RESTORE_EXIT_DELAY_MILLIS)
        return buildJsonObject { put("pending", true) }
    }

    /** The Shell's own configuration changed: reset what was held against the old settings and recreate the activity. */
    fun configChanged() {
        // Both counters restart, so mismatches and returns seen under the old settings do not
        // count against the new ones.
        pictureMismatches.settingsChanged()
        turnReturns.settingsChanged()
        // Posted, so the recreate runs on the main thread after the caller returns.
        main.post { activity?.recreate() }
    }

    /**
     * Bad input returns the parser's reason. Input that parses returns null after the state is
     * stored.
     */
    override fun setContentState(json: String?): String? = when (val parsed = ContentStates.parse(json)) {
        is ContentStates.Parsed.Bad -> parsed.why
        is ContentStates.Parsed.Ok -> {
            // set reports which parts changed. That change is what the activity receives below.
            val change = contentStates.set(parsed.state)
            // Metadata only. The proxy credentials are counted, never logged.
            ShellLog.lifecycle(
                "content-state", "content state set for a slot",
                mapOf(
                    "manifestSha256" to parsed.state.manifestSha256,
                    "desiredVersion" to parsed.state.desiredVersion,
                    "context" to parsed.state.context.keys.sorted(),
                    "capabilities" to parsed.state.capabilities.sorted(),
                    "proxyCredentials" to parsed.state.proxyCredentials.size,
                    "contextChanged" to change.contextChanged,
                    "capabilitiesChanged" to change.capabilitiesChanged,
                ),
            )
            main.post { activity?.contentStateChanged(change) }
            null
        }
    }

    override fun updatePending(version: String?, deadlineSeconds: Long?) {
        main.post { activity?.updatePending(version, deadlineSeconds) }
    }

    override fun setAnalytics(json: String?): String? {
        // Logs and reports state only when the collector's status actually changed.
        val before = embedded.engine.status()
        val error = embedded.settings(json)
        // An error from the collector is returned as it is, with nothing logged or reported.
        if (error != null) return error
        val now = embedded.engine.status()
        val changed = now["configured"] != before["configured"] ||
            now["host"] != before["host"] ||
            now["replay"] != before["replay"] ||
            now["autocapture"] != before["autocapture"]
        if (changed) {
            // Only a JSON true counts as configured. A missing or non-boolean value reads as off.
            val word = if (now["configured"] == JsonPrimitive(true)) "analytics settings set" else "analytics are off"
            ShellLog.lifecycle(
                "analytics-settings",
                word,
                mapOf(
                    "host" to ((now["host"] as? JsonPrimitive)?.takeIf { it.isString }?.content),
                    "replay" to (now["replay"] == JsonPrimitive(true)),
                    "autocapture" to (now["autocapture"] == JsonPrimitive(true)),
                ),
            )
            main.post { agent.reportState(stateJson().toString()) }
        }
        return null
    }

    /**
     * Passed straight to the collector, whose error text or null becomes the reply.
     */
    override fun faultRaised(json: String?): String? = embedded.faultRaised(json)

    @Throws(CaptureUnavailable::class, InterruptedException::class)
    override fun screenshot(): Pair<File, JsonObject> {
        // The file is returned as the capture produced it. The JSON gives the content type, the
        // pixel size, the capture time as ISO-8601, the byte count and the capture state.
        val shot = capture.screenshot()
        return shot.file to buildJsonObject {
            put("contentType", "image/jpeg")
            put("width", shot.width)
            put("height", shot.height)
            put("at", Instant.ofEpochMilli(shot.at).toString())
            put("bytes", shot.bytes)
            put("captureState", shot.captureState)
        }
    }

    @Throws(CaptureUnavailable::class, InterruptedException::class)
    override fun liveFrame(
        maxSide: Int,
        quality: Int,
        maxBytes: Int,
    ): Pair<ByteArray, JsonObject> {
        // The byte count comes from the JPEG array itself, so it matches what the caller receives.
        val frame = capture.liveFrame(maxSide, quality, maxBytes)
        return frame.jpeg to buildJsonObject {
            put("contentType", "image/jpeg")
            put("width", frame.width)
            put("height", frame.height)
            put("at", Instant.ofEpochMilli(frame.at).toString())
            put("bytes", frame.jpeg.size)
            put("captureState", frame.captureState)
        }
    }

    @Throws(CaptureUnavailable::class, InterruptedException::class)
    override fun exportCapture(
        fromMs: Long,
        toMs: Long,
        frozen: Boolean,
        includeLogs: Boolean,
    ): Pair<File, JsonObject> {
        // The reply reports the range, frame count, byte count and truncation flag read from
        // export.result, not the arguments.
        val export = capture.export(fromMs, toMs, frozen, includeLogs)
        val result = export.result
        return export.file to buildJsonObject {
            put("frames", result.frames)
            put("bytes", result.bytes)
            put("from", Instant.ofEpochMilli(result.from).toString())
            put("to", Instant.ofEpochMilli(result.to).toString())
            put("truncated", result.truncated)
        }
    }

    /**
     * Copies are made through logExports, and onCreate clears any an earlier run left in the
     * cache.
     */
    @Throws(IOException::class, InterruptedException::class)
    override fun collectLogs(fromMs: Long, toMs: Long): File =
        logExports.make(logFile, fromMs, toMs)

    @Throws(IOException::class)
    override fun showPairing(json: String?): String? {
        // Parsing is given the current time. A bad payload returns its reason with nothing posted.
        val pairing = when (val parsed = Pairing.parse(json, System.currentTimeMillis())) {
            is Pairing.Parsed.Bad -> return parsed.why
            is Pairing.Parsed.Ok -> parsed.pairing
        }
        main.post {
            this.pairing = pairing
            // Any earlier expiry is cancelled before the new one is scheduled. A code already past
            // its expiry gets a delay of 0; for example, expiresAtMs 1000 ms in the past gives
            // -1000, which is raised to 0, so the code is hidden on the next turn of the looper.
            main.removeCallbacks(pairingExpiry)
            main.postDelayed(pairingExpiry, (pairing.expiresAtMs - System.currentTimeMillis()).coerceAtLeast(0))
            ShellLog.lifecycle(
                "pairing-shown", "showing a Pairing Code",
                mapOf("expiresAt" to Instant.ofEpochMilli(pairing.expiresAtMs).toString()),
            )
            activity?.showPairing(pairing)
            agent.reportState(stateJson().toString())
        }
        // Returns null as soon as the post is queued, before the code is on screen.
        return null
    }

    override fun hidePairing() {
        main.post { hidePairingNow("hidden") }
    }

    private fun hidePairingNow(why: String) {
        // The timer is cancelled even when no code shows. A second hide then returns here with no
        // log and no state report.
        main.removeCallbacks(pairingExpiry)
        if (pairing == null) return
        pairing = null
        ShellLog.lifecycle("pairing-hidden", "the Pairing Code was taken off the screen", mapOf("why" to why))
        activity?.showPairing(null)
        agent.reportState(stateJson().toString())
    }

    override fun stateJson(): JsonObject {
        val act = activity
        // If the slots cannot be read, package, packageVersion and the slot entries are reported
        // as null instead of failing the whole state.
        val slots = try {
            store.slots.slots()
        } catch (_: Exception) {
            null
        }
        val active = slots?.active
        return buildJsonObject {
            // When no activity is attached, each activity field falls back to false, null,
            // "nothing", "unmeasured" or NO_PRESENTATION, and orientation is left out.
            put("resumed", act?.isResumedNow ?: false)
            put("focused", act?.hasWindowFocus() ?: false)
            put("lockTask", act?.inLockTask() ?: false)
            put("package", active?.id?.let { JsonPrimitive(it) } ?: JsonNull)
            put("packageVersion", active?.version?.let { JsonPrimitive(it) } ?: JsonNull)
            put("engine", act?.engineDescription()?.let { JsonPrimitive(it) } ?: JsonNull)
            put("fence", Fence.describe())
            put("socketFilter", SocketFilter.describe())
            put("ready", ready())
            put("showing", act?.showing ?: "nothing")
            put("visitorSessionActive", visitorSession)
            put("contentLiveness", act?.contentLiveness() ?: ContentLiveness.Status.NO_PRESENTATION.wire)
            put("playerApi", "0.1.0")
            put("pairingShowing", pairing != null)
            put("displayProfile", DisplayProfiles.inForce(config.get()).id)
            act?.orientationWord?.let { put("orientation", it) }
            put("visualViewport", act?.pictureWord ?: "unmeasured")
            // The collector's status is reported whether or not it is configured.
            put("analytics", embedded.status())
            put(
                "slots",
                buildJsonObject {
                    put("active", ShellCalls.slotJson(slots?.active))
                    put("previous", ShellCalls.slotJson(slots?.previous))
                    put("staged", ShellCalls.slotJson(slots?.staged))
                },
            )
        }
    }

    companion object {
        /** The name of the settings file opened in onCreate. */
        const val CONFIG_FILE = "shell-config.json"

        /**
         * The delay between the Soft Restore reply and finishing the task and killing the process.
         */
        private const val RESTORE_EXIT_DELAY_MILLIS = 400L

        /**
         * Casts the application context, so a context from any component leads to this process's
         * ShellApplication.
         */
        fun get(context: Context): ShellApplication =
            context.applicationContext as ShellApplication
    }
}
