package dev.sytavex.player.shell

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout

import dev.sytavex.player.shared.PlayerIpc
import dev.sytavex.player.shared.ui.NextApp
import dev.sytavex.player.shared.ui.Panel
import dev.sytavex.player.shared.ui.PanelView
import dev.sytavex.player.shell.analytics.ExceptionInput
import dev.sytavex.player.shell.bridge.AnalyticsEvent
import dev.sytavex.player.shell.bridge.Bridge
import dev.sytavex.player.shell.bridge.PageIntake
import dev.sytavex.player.shell.bridge.PlayerApiEvents
import dev.sytavex.player.shell.bridge.PlayerApiHost
import dev.sytavex.player.shell.bridge.PlayerApiTable
import dev.sytavex.player.shell.capture.CaptureControl
import dev.sytavex.player.shell.config.ShellConfig
import dev.sytavex.player.shell.content.CaptureMasks
import dev.sytavex.player.shell.content.ContentLiveness
import dev.sytavex.player.shell.content.ContentStates
import dev.sytavex.player.shell.content.FaultBudget
import dev.sytavex.player.shell.content.NetworkStatus
import dev.sytavex.player.shell.display.DisplayProfile
import dev.sytavex.player.shell.display.DisplayProfiles
import dev.sytavex.player.shell.display.OrientationRequest
import dev.sytavex.player.shell.display.OrientationWord
import dev.sytavex.player.shell.display.Picture
import dev.sytavex.player.shell.display.Standing
import dev.sytavex.player.shell.display.Turn
import dev.sytavex.player.shell.display.TurnFallback
import dev.sytavex.player.shell.display.TurnMechanism
import dev.sytavex.player.shell.display.Turned
import dev.sytavex.player.shell.display.TurnedLayout
import dev.sytavex.player.shell.display.TurnedScreen
import dev.sytavex.player.shell.display.ViewportMeasurement
import dev.sytavex.player.shell.display.ViewportMechanism
import dev.sytavex.player.shell.log.ShellLog
import dev.sytavex.player.shell.pairing.Pairing
import dev.sytavex.player.shell.pairing.PairingOverlay
import dev.sytavex.player.shell.pkg.InstalledPackage
import dev.sytavex.player.shell.runtime.EgressGate
import dev.sytavex.player.shell.runtime.Fence
import dev.sytavex.player.shell.runtime.FenceRule
import dev.sytavex.player.shell.runtime.MediaIntegrityRule
import dev.sytavex.player.shell.runtime.PageChannel
import dev.sytavex.player.shell.runtime.RendererGoneRule
import dev.sytavex.player.shell.runtime.SocketFilter
import dev.sytavex.player.shell.runtime.SystemWebViewRuntime
import dev.sytavex.player.shell.runtime.WebRuntime
import dev.sytavex.player.shell.sandbox.CspBuilder
import dev.sytavex.player.shell.sandbox.KeyPolicy
import dev.sytavex.player.shell.waiting.Waiting

import java.net.URLEncoder
import kotlin.math.abs
import kotlin.math.floor

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * The kiosk: it shows either a waiting panel or the single Presentation
 * driving the Screen.
 *
 * Kiosk behaviour:
 *  - full-screen immersive (hidden system bars)
 *  - Content Liveness is not watched while the activity is not in front
 *  - keys the [KeyPolicy] names are swallowed, and every keyboard shortcut
 *  - clipboard cleared when something is put on it
 *  - screensaver/blank disabled (FLAG_KEEP_SCREEN_ON)
 *  - Back is intercepted: it never navigates and never leaves the kiosk.
 */
class ShellActivity : Activity(), WebRuntime.Listener, PlayerApiHost {

    /**
     * Set in onCreate from the application; attachBaseContext only uses a local of the same name,
     * so this field is not set there yet.
     */
    private lateinit var shell: ShellApplication
    /**
     * Set in attachBaseContext, which runs before onCreate, so config, profile and mechanism are
     * ready for everything onCreate does.
     */
    private lateinit var config: ShellConfig
    private lateinit var profile: DisplayProfile
    /**
     * Chosen from the configured viewport mechanism name and the profile; it may also supply a
     * configuration override, applied in attachBaseContext.
     */
    private lateinit var mechanism: ViewportMechanism
    /** Which way round the Screen is mounted, if the Shell turns. */
    private var turn: Turn = Turn.NONE
    /** How that turn is made, as configured; [fallback] decides what is actually done. */
    private var turnMechanism = TurnMechanism.DEFAULT
    /** What the Shell asks Android about its display orientation. */
    private var standing: Standing.Ask = Standing.Ask.LANDSCAPE
    /** Whether this package may enter lock task mode, as last read. */
    private var kioskPermitted = false
    /** Whether the Shell turns its own view because Android did not turn the display. */
    private var fallback = TurnFallback(Turn.NONE, TurnMechanism.DEFAULT)
    /** Why the view is turned by the Shell itself, or null when it is not. */
    @Volatile var turnedByItsOwnViewBecause: String? = null
        private set
    /** What the Shell asked of the display and what came of it. */
    private var orientation: OrientationRequest? = null
    private var orientationSaid: String? = null
    /** Why the Shell's view is not upright, or null when it is. */
    @Volatile var notUprightBecause: String? = null
        private set
    /** The word reported for the Shell's orientation. */
    @Volatile var orientationWord: String? = null
        private set
    /** Advances for every orientation wait begun, so only the latest one acts. */
    private var generationOfAsk = 0
    /** Set while the Shell is switching to turning its own view. */
    private var fallingBack = false
    /**
     * Holds the stage and its quarter turns; lookAtTheDisplay returns early until onCreate has
     * built it.
     */
    private lateinit var layout: TurnedLayout
    /**
     * The stage inside the layout: the runtime's view is inserted beneath the notices layer, and
     * the stage's laid-out size decides upright().
     */
    private lateinit var root: FrameLayout
    /**
     * A black layer over the stage holding the waiting panel and any pairing overlay;
     * noticesChanged shows it only while one of them needs it.
     */
    private lateinit var notices: FrameLayout
    private lateinit var waiting: PanelView
    /**
     * The Web Runtime now showing, or null; it is set only in present, once the settings audit
     * passed and the start is still the latest, and it is cleared by teardownPresentation and
     * cutPresentation.
     */
    private var runtime: WebRuntime? = null

    /**
     * Main-thread handler for every delayed step here; onDestroy removes all its callbacks, which
     * ends the tick and mask loops.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Advances with each start and with each teardown that must outdate pending work; delayed
     * callbacks capture it and act only while it is unchanged. For example, a load-failed retry
     * posted at 4 does nothing if a renderer death moved the counter to 5 meanwhile.
     */
    private var generation = 0
    /**
     * True between onResume and onPause; together with the absence of a pairing overlay it decides
     * whether the Presentation hears RESUME or SUSPEND.
     */
    var isResumedNow = false
        private set
    /**
     * The visibility last told to the Presentation, so visibilityChanged emits only on a change.
     */
    private var presentationVisible = false
    /**
     * Set when a reload follows lost liveness; startPresentation hands it on to the next present
     * call, and onDocumentStarted passes it to liveness and clears it.
     */
    private var reloadAfterLoss = false
    /**
     * The reload delay in ms when the renderer was terminated for lost liveness; onRendererGone
     * reads it to reload after that delay without counting a crash.
     */
    private var killedForLiveness: Long? = null
    // The capabilities granted when the Presentation was loaded; a change
    // in them reloads it.
    private var grantedAtLoad: Set<String> = emptySet()
    // A change of grants during a Visitor Session is applied once the session ends.
    private var reloadForGrants = false
    /**
     * Selectors the page asked to have covered; cleared on teardown and whenever a new document
     * starts.
     */
    private val masks = CaptureMasks()
    // The rectangles last handed to capture to be covered.
    private var covered: List<CaptureControl.Rect> = emptyList()
    /**
     * Counts ticks so the network is read only every NETWORK_EVERY_TICKS ticks.
     */
    private var ticks = 0L
    // Limits how many Faults a document may raise.
    private val faultBudget = FaultBudget { SystemClock.elapsedRealtime() }

    // The grantable capabilities this device has the sensors for.
    private var platformCapabilities: Set<String> = emptySet()
    // The network as last read; a Presentation is told only when it changes.
    @Volatile private var network: NetworkStatus = NetworkStatus.OFFLINE
    /**
     * Tracks the Presentation's liveness signal against elapsed realtime; it is told about
     * documents, signals, being in front and renderer silence, and each tick asks it for a
     * verdict.
     */
    private val liveness = ContentLiveness { SystemClock.elapsedRealtime() }
    /** The liveness status last reported. */
    private var lastLiveness: ContentLiveness.Status = ContentLiveness.Status.NO_PRESENTATION
    /** Whether the Presentation's picture is held in place. */
    var pictureHeld = true
        private set
    /** Whether the Presentation was given the turned stage window. */
    var stageWindowGiven = false
        private set
    /** The viewport as the page last measured it. */
    var lastMeasurement: ViewportMeasurement? = null
        private set
    /** The picture problems found once the page loaded, or null before it is measured. */
    var pictureProblemsAtLoad: List<String>? = null
        private set
    /** Empties the clipboard whenever something is put on it. */
    private val emptyClipboard = ClipboardManager.OnPrimaryClipChangedListener {
        val c = clipboard
        // The hasPrimaryClip check means a change that left the clipboard empty is neither logged
        // nor cleared again.
        if (c != null && c.hasPrimaryClip()) {
            ShellLog.refusal("clipboard-cleared",
                "emptied the clipboard after something was put on it",
                mapOf("package" to runtime?.pkg?.id))
            // runCatching swallows any failure to clear, so the listener does not throw.
            runCatching { c.clearPrimaryClip() }
        }
    }

    // Renderer crash/unresponsive bookkeeping.
    private val crashTimes = ArrayDeque<Long>()
    /**
     * Times of navigations away from the Package's origin within STRAY_WINDOW_MS; more than
     * STRAY_THRESHOLD of them lengthen the reload delay.
     */
    private val strayTimes = ArrayDeque<Long>()
    /**
     * Set just before the renderer is terminated as unresponsive or flooding, so onRendererGone
     * logs a kill instead of raising a renderer-crash Fault; these deaths still count toward the
     * crash loop.
     */
    private var killedForUnresponsive = false
    private var killedForFlood = false
    // When each swallowed key was last logged.
    private val lastKeyLog = HashMap<Int, Long>()

    // The manifest of the slot last loaded, so the crash-loop hold is cleared
    // when a different Package is active.
    private var guardedSlot: String? = null
    /**
     * True once the crash loop tripped: startPresentation then shows the held panel instead of
     * loading, until the slot changes or a reload is commanded.
     */
    private var held = false

    /**
     * Kept so onDestroy can remove the same listener onCreate added.
     */
    private var clipboard: ClipboardManager? = null
    /**
     * Non-null while pairing is shown; while it exists the notices layer stays visible and the
     * Presentation counts as not visible.
     */
    private var pairingOverlay: PairingOverlay? = null

    /**
     * The waiting state drawn by drawWaiting; null hides the panel.
     */
    private var waitingFor: Waiting.State? = null
    private var waitingDetail = ""

    /**
     * The turn mechanism in use now, which the fallback may change from the configured one while
     * Android does not turn the display.
     */
    private val effectiveTurnMechanism: String
        get() = fallback.effective

    /** What the Screen is showing. */
    val showing: String
        get() = when {
            // A loaded runtime wins over the crash-loop hold; with neither, the Screen is idle.
            runtime != null -> "presentation"
            held -> "held"
            else -> "idle"
        }

    // ---- Display Profile / viewport ----

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)

        // A local of the same name as the field; the field itself is set in onCreate.
        val shell = newBase.applicationContext as ShellApplication
        config = shell.config.get()
        profile = DisplayProfiles.inForce(config)
        mechanism = ViewportMechanism.of(config.viewportMechanism, profile)
        // A turn is kept only for a portrait profile; an unknown turn word or a landscape profile
        // gives Turn.NONE.
        turn = Turn.of(config.viewportTurn).takeIf { it != null && profile.portrait } ?: Turn.NONE
        turnMechanism = config.viewportTurnMechanism

        // Where the mechanism gives a configuration override, it is applied here, before any
        // resources are read.
        mechanism.activityOverride(newBase, profile)?.let(::applyOverrideConfiguration)
    }

    // ---- Lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shell = ShellApplication.get(this)
        // onDestroy clears this only while it still points at this instance, so a newer activity
        // keeps its place.
        shell.activity = this
        // Built before viewQuarters is read for the layout below, because viewQuarters asks the
        // fallback which mechanism is in effect.
        fallback = TurnFallback(turn, turnMechanism, shell.turnReturns)

        // Keep the screen on; no screensaver/blank.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Render into the cutout area too.
        window.attributes = window.attributes.also {
            it.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Content is laid out under the system bar areas; hideSystemBars hides the bars
        // themselves.
        window.setDecorFitsSystemWindows(false)

        // What is asked of Android depends on the turn and on whether the kiosk
        // may lock tasks.
        kioskPermitted = kioskMayLockTasks()
        standing = Standing.ask(turn, turnMechanism, kioskPermitted)
        when (standing) {
            Standing.Ask.FOR_THE_TURN -> {
                // Starts with the ask remembered for this turn, if any. ask() also posts a settled
                // look; orientation is set before that look can run, because the look is posted to
                // this same thread.
                val request = OrientationRequest(turn, rememberedAsk())
                ask(request.asked)
                orientation = request
            }
            Standing.Ask.LANDSCAPE -> requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Standing.Ask.AS_THE_DISPLAY_IS ->
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        // The stage fills the window and is turned by the view's quarters.
        layout = TurnedLayout(this, viewQuarters())
        root = layout.stage
        // Every layout, including size changes after a turn, re-checks whether the stage stands
        // upright.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> saidWhichWayUp() }
        // Hidden while content runs; shows the waiting panel and the pairing overlay.
        notices = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            visibility = View.GONE
        }
        waiting = PanelView(this).also { it.visibility = View.GONE }
        notices.addView(waiting, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        root.addView(
            notices, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // The layout, not root, is the content view; root is the stage inside it.
        setContentView(layout)
        // Disable the Autofill service: no credential/form capture.
        window.decorView.importantForAutofill =
            View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS

        // Capture is told the stage's quarter turns so that copies can be turned back.
        shell.capture.quarters = layout.quarters
        hideSystemBars()

        // Clear the clipboard when something is put on it.
        clipboard = getSystemService(ClipboardManager::class.java)
        clipboard?.addPrimaryClipChangedListener(emptyClipboard)

        // Read once here; granted() narrows every Presentation's capabilities by this set.
        platformCapabilities = platformCapabilities()
        network = NetworkStatus.read()

        // Both loops reschedule themselves and stop once the activity is destroyed.
        main.postDelayed(::tick, TICK_MS)
        main.postDelayed(::coverTick, COVER_MS)

        ShellLog.lifecycle("kiosk-created", "kiosk activity created", mapOf(
            "viewportMechanism" to mechanism.name,
            "displayProfile" to profile.id,
            "densityDpi" to resources.configuration.densityDpi,
            "turn" to turn.wire,
            "turnMechanism" to if (turn == Turn.NONE) null else turnMechanism,
            "viewQuarters" to layout.quarters,
            "standing" to standing.wire,
        ))

        // Show the pairing overlay if pairing is under way.
        shell.pairing?.let { showPairing(it) }

        // Presentation if there is content, otherwise the waiting/no-content surface.
        startPresentation(null, "start")
    }

    override fun onStart() {
        super.onStart()
        // Guarded so that the watch is restarted, logged and reported only when onStop had
        // suspended it.
        if (!liveness.isWatching()) {
            liveness.inFront()
            ShellLog.lifecycle(
                "liveness-watch-resumed",
                "the Shell's screen is in front again; Content Liveness is watched afresh",
            )
            livenessChanged()
        }
    }

    override fun onStop() {
        // The status change is reported at once through livenessChanged, before the activity
        // finishes stopping.
        liveness.notInFront()
        ShellLog.lifecycle(
            "liveness-watch-suspended",
            "the Shell's screen is not in front; Content Liveness is not watched until it is",
        )
        livenessChanged()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        isResumedNow = true
        shell.capture.quarters = layout.quarters
        // Capture copies this window only while it is resumed; onPause hands it back.
        shell.capture.window = window
        hideSystemBars()
        // Re-check the kiosk permission and the orientation on every resume.
        kioskChanged()
        orientationChanged(false)
        // Entered after kioskChanged, so the standing already matches the permission as now read.
        enterLockTaskIfPermitted()
        // Emits RESUME to a loaded Presentation when no pairing overlay hides it.
        visibilityChanged()
        reportState()
        // Redraws the waiting panel, whose action and lines depend on lock task mode as it is now.
        drawWaiting()
    }

    override fun onPause() {
        isResumedNow = false
        // Cleared only when capture still holds this window, so a newer activity's window is left
        // alone.
        if (shell.capture.window === window) shell.capture.window = null
        super.onPause()
        // Emits SUSPEND to a loaded Presentation that was visible.
        visibilityChanged()
        reportState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Treated as an unsettled look at the display, which may begin a settled one.
        orientationChanged(false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars shown by a swipe are hidden again when focus returns.
        if (hasFocus) hideSystemBars()
        reportState()
    }

    override fun onDestroy() {
        clipboard?.removePrimaryClipChangedListener(emptyClipboard)
        // Advanced first so callbacks already handed to the Fence, the egress gate or a script
        // evaluation do nothing when they arrive.
        generation++
        main.removeCallbacksAndMessages(null)
        teardownPresentation()
        if (shell.capture.window === window) shell.capture.window = null
        if (shell.activity === this) shell.activity = null
        super.onDestroy()
    }

    // ---- Orientation ----

    /**
     * How many quarter turns the view is turned: only where the Shell turns
     * its own view, by the turn and the display's rotation.
     */
    private fun viewQuarters(): Int =
        if (turn != Turn.NONE && effectiveTurnMechanism == TurnMechanism.VIEW_ROTATION)
            Turned.quarters(turn, displayRotation())
        else 0

    /** The display's rotation, or 0 where it cannot be read. */
    private fun displayRotation(): Int =
        try {
            display?.rotation ?: 0
        } catch (_: Exception) { 0 }

    /** Asks Android to turn the display, and looks again once it had time to. */
    private fun ask(asked: OrientationRequest.Ask) {
        // The display is asked for portrait or for reverse portrait; the request decides which.
        requestedOrientation = when (asked) {
            OrientationRequest.Ask.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            OrientationRequest.Ask.REVERSE_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        }
        ShellLog.lifecycle(
            "orientation-asked",
            "asked Android to turn the display",
            mapOf("asked" to asked.wire, "turn" to turn.wire),
        )
        // Starts a fresh settled look, which outdates any earlier wait.
        lookAgainOnceSettled()
    }

    /** Looks at the display again after it had time to settle; only the latest wait acts. */
    private fun lookAgainOnceSettled() {
        // Example: asks at 0 ms and 500 ms take numbers 1 and 2; at 2000 ms the first wait sees 2
        // and does nothing, and at 2500 ms the second runs orientationChanged(settled = true).
        val asking = ++generationOfAsk
        main.postDelayed({
            if (asking == generationOfAsk && !isDestroyed) orientationChanged(settled = true)
        }, ORIENTATION_SETTLE_MS)
    }

    /** The portrait ask last found to be honoured for this turn. */
    private fun rememberedAsk(): OrientationRequest.Ask? =
        getSharedPreferences(ORIENTATION_PREFS, MODE_PRIVATE).getString(turn.wire, null)
            ?.let { wire -> OrientationRequest.Ask.entries.find { it.wire == wire } }

    /**
     * Records the ask Android honoured for this turn so the next start tries it first; the
     * preference is written only when it differs.
     */
    private fun rememberAsk(asked: OrientationRequest.Ask) {
        getSharedPreferences(ORIENTATION_PREFS, MODE_PRIVATE).apply {
            if (getString(turn.wire, null) != asked.wire) edit().putString(turn.wire, asked.wire).apply()
        }
    }

    /** The rotation, window bounds, maximum window bounds and the panel's physical size. */
    private fun orientationReading(): OrientationRequest.Reading {
        val window = windowManager.currentWindowMetrics.bounds
        val offered = windowManager.maximumWindowMetrics.bounds
        // The panel's physical size comes from the default display's mode; any failure leaves it
        // as 0 x 0.
        val panel = try {
            getSystemService(DisplayManager::class.java)!!
                .getDisplay(Display.DEFAULT_DISPLAY)?.mode
        } catch (_: Exception) { null }
        return OrientationRequest.Reading(
            displayRotation(),
            window.width(),
            window.height(),
            offered.width(),
            offered.height(),
            panel?.physicalWidth ?: 0,
            panel?.physicalHeight ?: 0,
        )
    }

    /** Turns the view to the quarters it now needs, if that changed. */
    private fun turnTheView() {
        val quarters = viewQuarters()
        // No change means no log and no update to capture.
        if (quarters == layout.quarters) return
        layout.quarters = quarters
        shell.capture.quarters = quarters
        ShellLog.lifecycle("view-turned", "the Shell's view is turned to stand upright", mapOf(
            "quarters" to quarters,
            "displayRotation" to displayRotation(),
        ))
    }

    private fun orientationChanged(settled: Boolean) {
        // The display is looked at first, because it may change the view's quarters, which the
        // upright check then reads.
        lookAtTheDisplay(settled)
        saidWhichWayUp()
    }

    private fun lookAtTheDisplay(settled: Boolean) {
        // Not until the stage exists.
        if (!::layout.isInitialized) return
        // The view's quarters are brought up to date before any verdict, whichever branch follows.
        turnTheView()
        // While the Shell turns its own view, it only watches for the display to stand as the
        // mount needs, so it can hand the turn back to Android.
        if (fallback.fellBack) {
            // Only a settled look ends the switch that turnItsOwnView began, which lets
            // saidWhichWayUp report again.
            if (settled) fallingBack = false
            val reading = orientationReading()
            if (fallback.looked(reading, settled) == TurnFallback.Step.RETURN) {
                askAndroidAgain(reading)
            } else if (!settled && fallback.mayReturn && reading.rotation == turn.rotation) {
                lookAgainOnceSettled()
            }
            return
        }
        // There is nothing to judge when Android was not asked for a turn.
        val asking = orientation ?: return
        val reading = orientationReading()
        // Whether the verdict was pending before this reading; observe may also return a new ask
        // to try, which ask() sends and follows with its own wait.
        val deciding = asking.verdict is OrientationRequest.Verdict.Pending
        asking.observe(reading, settled)?.let(::ask)
        val verdict = asking.verdict
        if (verdict is OrientationRequest.Verdict.Pending) {
            // A verdict that has just become pending gets a wait of its own; one that was already
            // pending relies on the wait already posted.
            if (!deciding) lookAgainOnceSettled()
            return
        }
        // Remembered so that the next start begins with the ask that worked.
        if (verdict is OrientationRequest.Verdict.Honoured) rememberAsk(asking.asked)
        // Logged once per verdict and reason.
        val said = verdict.wire + (verdict as? OrientationRequest.Verdict.NotHonoured)?.reason.orEmpty()
        if (said != orientationSaid) {
            orientationSaid = said
            val detail = orientationDetail(asking, reading)
            val fact = verdict as? OrientationRequest.Verdict.NotHonoured
            if (fact != null) ShellLog.log(
                ShellLog.Level.WARN, "lifecycle", "orientation-not-honoured",
                "Android did not turn the display as the Shell asked: ${fact.reason}. " +
                    "The Shell turns its own view (view-rotation) for as long as that lasts",
                detail,
            )
            else ShellLog.lifecycle(
                "orientation-honoured", "Android turned the display as the Shell asked", detail,
            )
        }
        // The fallback decides whether this verdict makes the Shell turn its own view.
        if (fallback.answered(verdict) == TurnFallback.Step.FALL_BACK) {
            turnItsOwnView(asking, reading)
        }
    }

    private fun orientationDetail(
        asking: OrientationRequest,
        reading: OrientationRequest.Reading,
    ): Map<String, Any?> = mapOf(
        "asked" to asking.asked.wire,
        "turn" to turn.wire,
        "displayRotation" to reading.rotation,
        "window" to "${reading.windowWidth}x${reading.windowHeight}",
        "panel" to "${reading.panelWidth}x${reading.panelHeight}",
    )

    /** Android did not turn the display: the Shell turns its own view and reloads. */
    private fun turnItsOwnView(asking: OrientationRequest, reading: OrientationRequest.Reading) {
        // Outdates any pending settled look begun for the ask.
        generationOfAsk++
        fallingBack = true
        turnedByItsOwnViewBecause = fallback.reason
        // Android is no longer asked for an orientation while the Shell turns the view.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        ShellLog.log(
            ShellLog.Level.WARN, "lifecycle", "turn-fell-back",
            "Android did not turn the display, so the Shell turns its own view; " +
                "the Screen is still configured with ${fallback.configured}",
            orientationDetail(asking, reading) + mapOf(
                "configured" to fallback.configured,
                "effective" to fallback.effective,
                "reason" to fallback.reason,
            ),
        )
        turnTheView()
        lookAgainOnceSettled()
        // A reload is needed because the runtime gets the turned-screen script and the stage
        // window only while view rotation is in effect.
        startPresentation(null, "turn-fell-back")
    }

    /** The display stands as the mount needs it: stop turning the view and ask Android again. */
    private fun askAndroidAgain(reading: OrientationRequest.Reading) {
        fallingBack = false
        turnedByItsOwnViewBecause = null
        // Cleared so the next verdict is logged even if it repeats the one seen before the
        // fallback.
        orientationSaid = null
        val fresh = OrientationRequest(turn, rememberedAsk()).also { orientation = it }
        ShellLog.lifecycle(
            "turn-returned",
            "the display stands as the mount needs it, so the Shell no longer turns its " +
                "own view and asks Android again",
            orientationDetail(fresh, reading) + mapOf(
                "configured" to fallback.configured,
                "effective" to fallback.effective,
            ),
        )
        ask(fresh.asked)
        // Applies whatever quarters the fallback now gives.
        turnTheView()
        // Reloads so the runtime is built again without the view-rotation script and stage window.
        startPresentation(null, "turn-returned")
    }

    /**
     * Whether the stage has the shape of the Display Profile, and, where
     * Android was asked for a turn, whether that ask was honoured.
     */
    private fun upright(): Boolean {
        // Example: a 1080 x 1920 stage is portrait, so it is upright for a portrait profile and
        // not for a landscape one.
        val portrait = root.height > root.width
        if (portrait != profile.portrait) return false
        // Where Android was asked and the Shell has not fallen back, a pending or not-honoured
        // verdict also counts as not upright.
        if (turn != Turn.NONE && !fallback.fellBack) {
            val asking = orientation
            if (asking != null && asking.verdict !is OrientationRequest.Verdict.Honoured) return false
        }
        return true
    }

    private fun saidWhichWayUp() {
        // Nothing until the stage has a size.
        if (root.width == 0 || root.height == 0) return
        // Nor while Android has not answered the ask.
        if (!fallback.fellBack && orientation?.verdict is OrientationRequest.Verdict.Pending) return
        // Nor while the Shell is switching to turning its own view.
        if (fallingBack) return
        val ok = upright()
        // The reason is Android's not-honoured reason while Android is still relied on; otherwise
        // it describes the stage's wrong shape.
        val why = if (ok) null
            else (orientation?.verdict as? OrientationRequest.Verdict.NotHonoured)?.reason
                ?.takeUnless { fallback.fellBack }
                ?: ("the Shell's view is ${root.width} x ${root.height}, which is not the shape of a " +
                    "${if (profile.portrait) "portrait" else "landscape"} Display Profile")
        // Updated without a report; only a change of the word reports state.
        notUprightBecause = why
        val word = OrientationWord.of(profile.portrait, turn, effectiveTurnMechanism, ok)
        if (word != orientationWord) {
            orientationWord = word
            reportState()
        }
    }

    /** The orientation facts, as reported on request. */
    fun orientationFacts(): JsonObject {
        // Read fresh on each call; the stage size is root's last laid-out size.
        val reading = orientationReading()
        return buildJsonObject {
            put("profile", if (profile.portrait) "portrait" else "landscape")
            put("turn", turn.wire)
            // No mechanism is reported where there is no turn to make.
            put("mechanism", if (turn == Turn.NONE) JsonNull else JsonPrimitive(turnMechanism))
            put(
                "effectiveMechanism",
                if (turn == Turn.NONE) JsonNull else JsonPrimitive(effectiveTurnMechanism),
            )
            put("fellBack", fallback.fellBack)
            val asked = orientation
            put("asked", asked?.asked?.wire?.let { JsonPrimitive(it) } ?: JsonNull)
            put(
                "honoured",
                when (asked?.verdict) {
                    // A verdict still pending reports honoured as null, the same as never asked.
                    null, is OrientationRequest.Verdict.Pending -> JsonNull
                    is OrientationRequest.Verdict.Honoured -> JsonPrimitive(true)
                    is OrientationRequest.Verdict.NotHonoured -> JsonPrimitive(false)
                },
            )
            put("verdict", asked?.verdict?.wire ?: "not-asked")
            (asked?.verdict as? OrientationRequest.Verdict.NotHonoured)?.let {
                put("reason", it.reason)
            }
            put("displayRotation", reading.rotation)
            put("wantedRotation", if (turn == Turn.NONE) JsonNull else JsonPrimitive(turn.rotation))
            put("viewQuarters", layout.quarters)
            put(
                "window",
                buildJsonObject {
                    put("widthPx", reading.windowWidth)
                    put("heightPx", reading.windowHeight)
                },
            )
            put(
                "panel",
                buildJsonObject {
                    put("widthPx", reading.panelWidth)
                    put("heightPx", reading.panelHeight)
                },
            )
            put(
                "stage",
                buildJsonObject {
                    put("widthPx", root.width)
                    put("heightPx", root.height)
                },
            )
            // The same check saidWhichWayUp makes, but without its guards, so it can be false
            // while a verdict is still pending.
            put("upright", upright())
        }
    }

    private fun hideSystemBars() {
        // Nothing is hidden when the window has no insets controller.
        window.insetsController?.let {
            it.hide(WindowInsets.Type.systemBars())
            // A swipe shows the bars for a while, after which they hide again;
            // onWindowFocusChanged hides them too.
            it.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /** Whether this package may enter lock task mode. */
    private fun kioskMayLockTasks(): Boolean =
        try {
            // Any failure, including a missing service, reads as not permitted.
            getSystemService(DevicePolicyManager::class.java)!!
                .isLockTaskPermitted(packageName)
        } catch (_: Exception) { false }

    /**
     * A change in the lock task permission may change what is asked of
     * Android about the display orientation.
     */
    private fun kioskChanged() {
        val permitted = kioskMayLockTasks()
        // An unchanged permission means nothing to do.
        if (permitted == kioskPermitted) return
        kioskPermitted = permitted
        val now = Standing.ask(turn, turnMechanism, permitted)
        // A permission change that leaves the standing the same asks Android nothing new.
        if (now == standing) return
        standing = now
        when (now) {
            // A change to asking for the turn only records the standing here; no orientation is
            // requested and nothing is logged.
            Standing.Ask.FOR_THE_TURN -> return
            Standing.Ask.LANDSCAPE -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Standing.Ask.AS_THE_DISPLAY_IS ->
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        ShellLog.lifecycle(
            "standing-changed",
            "what the Shell asks Android about its display changed with the kiosk",
            mapOf("standing" to now.wire, "kioskPermitted" to permitted),
        )
    }

    private fun enterLockTaskIfPermitted() {
        val dpm = getSystemService(DevicePolicyManager::class.java)!!
        if (!dpm.isLockTaskPermitted(packageName)) return
        // Already in lock task mode: it is not entered again and nothing is logged.
        if (inLockTask()) return
        try {
            // A failure to enter is logged, and the kiosk carries on without lock task mode.
            startLockTask()
            ShellLog.lifecycle("lock-task", "entered lock task mode")
        } catch (e: Exception) {
            ShellLog.lifecycle("lock-task-failed", "could not enter lock task mode",
                mapOf("error" to e.message))
        }
    }

    fun inLockTask(): Boolean =
        getSystemService(ActivityManager::class.java)!!.lockTaskModeState !=
            ActivityManager.LOCK_TASK_MODE_NONE

    /** Tells the analytics engine about a touch while a Presentation runs. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only a first finger down counts, and only while a Presentation is loaded; a failing
        // engine is ignored, and the event still goes on to the views.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && runtime != null) {
            try {
                shell.embedded.engine.touched()
            } catch (_: Exception) { }
        }
        return super.dispatchTouchEvent(event)
    }

    /** Swallows the keys [KeyPolicy] names. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A key counts as physical only when it does not come from the virtual keyboard id and its
        // device is known and not virtual; a missing device counts as not physical.
        val physical = event.deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD &&
            event.device?.isVirtual == false
        if (KeyPolicy.shouldSwallow(event.keyCode, event.metaState, physical)) {
            // One log line per second per key, rather than one per event.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                val now = SystemClock.elapsedRealtime()
                // Example: a key logged at 10 000 ms is logged again no sooner than 11 001 ms;
                // presses in between are still swallowed, only not logged.
                if (now - (lastKeyLog[event.keyCode] ?: 0L) > 1000) {
                    lastKeyLog[event.keyCode] = now
                    ShellLog.refusal("key-swallowed",
                        "swallowed key ${KeyEvent.keyCodeToString(event.keyCode)}",
                        mapOf(
                            "keyCode" to event.keyCode,
                            "meta" to event.metaState,
                            "physical" to physical,
                        ))
                }
            }
            // Every event of a swallowed key is consumed, whether down, repeat or up.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Every keyboard shortcut is swallowed. */
    override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean = true

    /** Reports the Shell's state to the Agent. */
    private fun reportState() {
        // Does nothing until onCreate has set shell.
        if (::shell.isInitialized) shell.agent.reportState(shell.stateJson().toString())
    }

    fun engineDescription(): String? {
        val engine = runtime?.engine
        // Example: an engine named E with no version gives "E unknown"; with no runtime the result
        // is null.
        return engine?.let { "${it.name} ${it.version ?: "unknown"}" }
    }

    fun currentUrl(): String? = runtime?.currentUrl()

    fun evaluate(script: String, callback: (String?) -> Unit) {
        val runtime = runtime
        // With no runtime the callback is still called, with null, so a caller is answered either
        // way.
        if (runtime == null) callback(null) else runtime.evaluate(script, callback)
    }

    fun bridgeCounters(): Bridge.Counters? = runtime?.bridgeCounters()

    fun mediaIntegritySetting(): MediaIntegrityRule.Setting? = runtime?.mediaIntegritySetting()

    fun intakeReport(): PageIntake.Report? = runtime?.intake()?.report()

    fun terminateRenderer(): Boolean = runtime?.terminateRenderer() ?: false

    fun crashRenderer(): Boolean {
        val view = runtime?.view
        // Returns false when there is no runtime or its view is not a WebView; true means only
        // that the load was asked for.
        if (view == null || view !is WebView) return false
        view.loadUrl("chrome://crash")
        return true
    }

    /**
     * Loads the active Package's Presentation, or shows why it cannot. Every
     * delayed continuation checks the generation, so only the latest start acts.
     */
    fun startPresentation(path: String?, cause: String, commanded: Boolean = false) {
        // Each call takes a new generation, so anything posted for an earlier start stops acting.
        val mine = ++generation
        // The lost-liveness flag is carried to this start's present call and cleared here, so a
        // later, unrelated start does not inherit it.
        val afterALoss = reloadAfterLoss
        reloadAfterLoss = false
        // A pending liveness kill and a grant reload held back for a Visitor Session are both
        // dropped, because this start supersedes them.
        killedForLiveness = null
        reloadForGrants = false
        // The old runtime goes first, so a start that ends up waiting leaves no Presentation on
        // screen.
        teardownPresentation()
        shell.presentationLoading()

        // Nothing is loaded until the socket filter is up.
        if (!SocketFilter.ready) {
            showHolding()
            return
        }
        if (!EgressGate.ready) {
            // The gate is started, and this start is re-entered once the gate is up, unless a
            // newer start or destruction came first; no holding panel is shown meanwhile.
            EgressGate.start {
                if (mine == generation && !isDestroyed) startPresentation(path, cause, commanded)
            }
            return
        }
        // Nothing is loaded until the Fence is ready.
        Fence.start(this)
        if (!Fence.ready) {
            showHolding()
            Fence.whenReady {
                if (mine == generation && !isDestroyed) startPresentation(path, cause, commanded)
            }
            return
        }
        val pkg = try {
            shell.store.active()
        } catch (e: Exception) {
            ShellLog.lifecycle("package-unreadable", "the active Package could not be read",
                mapOf("error" to e.message))
            null
        }

        // A different slot, or a commanded reload, clears the crash-loop hold.
        if (pkg?.manifestSha256 != guardedSlot || commanded) {
            guardedSlot = pkg?.manifestSha256
            crashTimes.clear()
            held = false
            liveness.reset()
        }
        // The embedded engine is told what is showing, with the slot's Screen Context when there
        // is one.
        shell.embedded.showing(pkg?.id, pkg?.version, pkg?.let { shell.contentStates[it.manifestSha256]?.context })

        when {
            pkg == null -> {
                showWaiting(Waiting.State.NO_CONTENT,
                    "SytaVex development Shell\nNo Package. ${VariantHooks.idleHint(this)}")
                reportState()
            }
            held -> showHeld()
            else -> {
                showWaiting(null)
                // The turned layout is handed to the runtime as its stage window only when the
                // Shell turns its own view and the variant does not leave that off.
                val turned = if (turn != Turn.NONE && effectiveTurnMechanism == TurnMechanism.VIEW_ROTATION &&
                    !VariantHooks.leaveStageWindowOff(config)) layout
                else null
                stageWindowGiven = turned != null
                // Recorded here for reporting; the runtime gets the same value.
                pictureHeld = !VariantHooks.leavePictureHoldOff(config)
                val rt = SystemWebViewRuntime(
                    this, pkg, config.presetAllowPrivateHosts,
                    config.storageQuotaBytes,
                    true,
                    config.testTrustCertificateSha256,
                    mechanism,
                    if (effectiveTurnMechanism == TurnMechanism.VIEW_ROTATION) TurnedScreen.script(turn) else null,
                    PlayerApiTable.all(this),
                    shell.profiles,
                    this,
                    { granted(pkg) },
                    { target ->
                        shell.contentStates[pkg.manifestSha256]?.proxyCredentials?.get(target)
                    },
                    shell.embedded,
                    true,
                    true,
                    turned,
                    pictureHeld,
                )
                // Look for media integrity support first where this WebView
                // has not been looked at yet.
                val seen = SystemWebViewRuntime.mediaIntegritySeen
                val needsLook = MediaIntegrityRule.needsLook(rt.mediaIntegritySetting(), seen)
                // The look is skipped when support is already known, or when the setting does not
                // need it and an earlier look was left unanswered.
                if (seen == MediaIntegrityRule.Seen.UNKNOWN &&
                    (needsLook || !SystemWebViewRuntime.mediaIntegrityLookUnanswered)
                ) {
                    rt.lookForMediaIntegrity {
                        if (mine == generation && !isDestroyed) {
                            present(rt, pkg, path, cause, afterALoss, mine, commanded)
                        } else {
                            // A look that returns after a newer start or after destruction
                            // destroys its runtime instead of presenting it.
                            rt.destroy()
                        }
                    }
                    return
                }
                present(rt, pkg, path, cause, afterALoss, mine, commanded)
            }
        }
    }

    private fun present(
        rt: SystemWebViewRuntime, pkg: InstalledPackage, path: String?,
        cause: String, afterALoss: Boolean, mine: Int, commanded: Boolean,
    ) {
        // The settings actually applied are read back before anything loads;
        // anything unsafe means no load at all.
        val settings = rt.audit()
        // Example: three settings of which one is unsafe log at error level with that one name
        // listed, and nothing loads.
        val unsafe = settings.filterNot { it.safe }
        val level =
            if (unsafe.isEmpty()) ShellLog.Level.INFO else ShellLog.Level.ERROR
        val code =
            if (unsafe.isEmpty()) "web-runtime-settings-ok"
            else "web-runtime-settings-unsafe"
        val message =
            if (unsafe.isEmpty()) "Web Runtime settings are safe"
            else "Web Runtime settings are unsafe; nothing will be loaded"
        ShellLog.log(
            level, "audit", code, message,
            settings.associate { it.name to it.value } +
                ("unsafe" to unsafe.map { it.name }),
        )
        if (unsafe.isNotEmpty()) {
            rt.destroy()
            // Where the rule finds the unsafe settings came from the Fence going away during the
            // load, the Shell holds and retries once the Fence is ready; otherwise a load-failed
            // Fault is raised and nothing is retried here.
            if (FenceRule.wentWhileLoading(unsafe.map { it.name }, Fence.verdict)) {
                showHolding()
                Fence.whenReady {
                    if (mine == generation && !isDestroyed)
                        startPresentation(path, cause, commanded)
                }
            } else shell.raiseFault(
                "load-failed", "the Web Runtime's settings are unsafe",
                mapOf("unsafe" to unsafe.map { it.name }),
            )
            return
        }
        // A newer start superseded this one.
        if (mine != generation) {
            rt.destroy()
            return
        }
        runtime = rt
        // Recorded so contentStateChanged can tell when the grants change later.
        grantedAtLoad = granted(pkg)
        // Restored because startPresentation cleared it; onDocumentStarted uses it up.
        reloadAfterLoss = afterALoss
        // Inserted at index 0 so the notices layer stays above the Presentation.
        root.addView(rt.view, 0, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        // Focus goes to the page's view so it receives key events.
        rt.view.requestFocus()
        ShellLog.lifecycle("presentation-load", "loading the Presentation", mapOf(
            "package" to pkg.id, "version" to pkg.version,
            "path" to (path ?: pkg.manifest.entry), "cause" to cause,
            "capabilities" to grantedAtLoad.sorted()))
        // Without a path the entry is loaded with Screen Context as query parameters.
        val query = if (path == null) contextQuery(shell.contentStates[pkg.manifestSha256]?.context) else null
        rt.load(path, query)
        reportState()
    }

    private fun teardownPresentation() {
        // Liveness, masks, the picture measurement and the engine's document are reset even when
        // no runtime is loaded.
        liveness.stopped()
        masks.clear()
        pictureProblemsAtLoad = null
        shell.embedded.engine.documentStarted()
        val rt = runtime ?: return
        // The field is cleared first; then the view leaves the stage and the runtime is destroyed.
        runtime = null
        root.removeView(rt.view)
        rt.destroy()
    }

    /** A Presentation's capabilities: the Manifest's own, narrowed to what
     *  was granted and to what the platform gives. */
    private fun granted(pkg: InstalledPackage): Set<String> {
        // Example: a manifest of [accelerometer, gyroscope], consent for {gyroscope} and platform
        // {accelerometer, gyroscope} give {gyroscope}; with no content state for the slot the set
        // is empty.
        val states = shell.contentStates[pkg.manifestSha256]
        val consent = states?.capabilities ?: return emptySet()
        // A LinkedHashSet keeps the manifest's order; callers that report the set sort it.
        return pkg.manifest.capabilities
            .filterTo(LinkedHashSet()) { it in consent && it in platformCapabilities }
    }

    private fun platformCapabilities(): Set<String> {
        val working = getSystemService(SensorManager::class.java) ?: return emptySet()
        // A grantable name with no entry here is never kept; one with an entry is kept only when
        // the device has a default sensor of that type.
        val offered = mapOf("accelerometer" to Sensor.TYPE_ACCELEROMETER,
            "gyroscope" to Sensor.TYPE_GYROSCOPE,
            "magnetometer" to Sensor.TYPE_MAGNETIC_FIELD)
        return CspBuilder.GRANTABLE.filterTo(LinkedHashSet()) {
            offered[it]?.let { code -> working.getDefaultSensor(code) } != null
        }
    }

    // ---- PlayerApiHost ----

    override fun context(pkg: InstalledPackage): JsonObject =
        shell.contentStates[pkg.manifestSha256]?.context ?: JsonObject(emptyMap())

    override fun deviceInfo(pkg: InstalledPackage): JsonObject = buildJsonObject {
        put("platform", "android")
        put("model", Build.MODEL ?: "unknown")
        put("displayProfile", profile.id)
        put("playerVersion", BuildConfig.VERSION_NAME)
        put("playerApi", "0.1.0")
        put("capabilities", buildJsonArray {
            // Capabilities are reported sorted, so their order is stable.
            granted(pkg).sorted().forEach { add(JsonPrimitive(it)) }
        })
        put("viewport", buildJsonObject {
            // The profile's viewport, not the one the page measured.
            put("width", profile.viewportWidth)
            put("height", profile.viewportHeight)
        })
    }

    override fun ready(pkg: InstalledPackage) {
        shell.presentationReady(pkg)
    }

    override fun alive(pkg: InstalledPackage) {
        // Each signal from the page feeds liveness, and a status change is reported at once.
        liveness.alive()
        livenessChanged()
    }

    override fun visitorSession(pkg: InstalledPackage, active: Boolean) {
        // Ends with the document too: onDocumentStarted sets it back to false.
        shell.visitorSession = active
    }

    override fun analytics(pkg: InstalledPackage, event: AnalyticsEvent): Boolean =
        try {
            // Any exception reads as not accepted.
            shell.analytics.accept(pkg.id, pkg.version, event, shell.visitorSession, System.currentTimeMillis())
        } catch (_: Exception) {
            false
        }

    override fun fault(
        pkg: InstalledPackage,
        message: String,
        name: String?,
        stack: String?,
        context: JsonObject?,
    ): Boolean {
        // Shares its budget with onScriptError; once the budget is used up for this document,
        // Faults are dropped and the call returns false.
        if (!faultBudget.take()) return false
        shell.raiseFault(
            "presentation-fault", "the Presentation reported a Fault",
            mapOf("error" to message, "name" to name, "stack" to stack,
                "context" to context?.toString(), "package" to pkg.id),
            ExceptionInput("presentation-fault", message, name, stack),
        )
        return true
    }

    override fun mask(pkg: InstalledPackage, selector: String): Boolean {
        // A selector the mask set refuses to add returns false and changes nothing.
        if (!masks.add(selector)) return false
        // Refreshed at once rather than waiting for the next mask tick.
        refreshMasks()
        shell.embedded.engine.setMasks(masks.list())
        return true
    }

    /**
     * Null means the pause started; otherwise the refusal's reason is returned.
     */
    override fun pauseCapture(pkg: InstalledPackage, reason: String): String? =
        when (val r = shell.capture.control.pause(reason)) {
            is CaptureControl.PauseResult.Started -> {
                shell.embedded.captureChanged()
                null
            }
            is CaptureControl.PauseResult.Refused -> r.why
        }

    override fun resumeCapture(pkg: InstalledPackage) {
        shell.capture.control.resume()
        shell.embedded.captureChanged()
    }

    override fun network(): JsonObject = network.toJson()

    fun contentLiveness(): String = liveness.status().wire

    fun contentStateChanged(change: ContentStates.Change) {
        val rt = runtime ?: return
        // Changes to other slots are ignored.
        if (rt.pkg.manifestSha256 != change.state.manifestSha256) return
        val sameGrants = granted(rt.pkg) == grantedAtLoad
        if (!sameGrants) {
            // During a Visitor Session the reload waits for tick to see the session end; otherwise
            // it reloads at once as a commanded start, which also clears a crash-loop hold.
            if (shell.visitorSession) reloadForGrants = true else {
                startPresentation(null, "capabilities-changed", commanded = true)
                // The return skips the context event, because the reload carries the new context
                // in its query.
                return
            }
        }
        // Also reached when the grants changed during a Visitor Session, so the page still hears
        // of the new context.
        if (change.contextChanged) {
            shell.embedded.showing(rt.pkg.id, rt.pkg.version, change.state.context)
            val told = rt.emit(PlayerApiEvents.CONTEXT_CHANGE, change.state.context)
            ShellLog.lifecycle("context-change", "Screen Context changed", mapOf(
                "names" to change.state.context.keys.sorted(),
                "told" to told,
                "package" to rt.pkg.id))
        }
    }

    fun analyticsConfig(config: String) {
        runtime?.analyticsConfig(config)
    }

    fun updatePending(version: String?, deadlineSeconds: Long?) {
        // Only the fields given are sent; with no runtime, told is false.
        val told = runtime?.emit(PlayerApiEvents.UPDATE_PENDING, buildJsonObject {
            version?.let { put("version", it) }
            deadlineSeconds?.let { put("deadlineSeconds", it) }
        }) ?: false
        ShellLog.lifecycle("update-pending", "a staged Package waits for the Visitor Session to end",
            mapOf("version" to version, "deadlineSeconds" to deadlineSeconds, "told" to told))
    }

    private fun visibilityChanged() {
        // Example: resumed with a pairing overlay shown counts as not visible, so the page hears
        // SUSPEND once, and RESUME once the overlay goes.
        val visible = isResumedNow && pairingOverlay == null
        if (visible == presentationVisible) return
        presentationVisible = visible
        runtime?.emit(if (visible) PlayerApiEvents.RESUME else PlayerApiEvents.SUSPEND, JsonObject(emptyMap()))
    }

    /** Refreshes the capture masks on its own cadence. */
    private fun coverTick() {
        if (isDestroyed) return
        // Posted before the work so the cadence holds; the chain ends when the activity is
        // destroyed or onDestroy removes it.
        main.postDelayed(::coverTick, COVER_MS)
        refreshMasks()
    }

    private fun tick() {
        if (isDestroyed) return
        main.postDelayed(::tick, TICK_MS)
        ticks++
        // The network is read on a slower cadence than the tick.
        if (ticks % NETWORK_EVERY_TICKS == 0L) pollNetwork()
        val rt = runtime
        if (rt == null) {
            // With nothing loaded, only the status is reported, and only if it changed.
            livenessChanged()
            return
        }

        // The verdict weighs the Visitor Session and how long the renderer has been silent.
        val verdict = liveness.check(shell.visitorSession, rt.rendererSilentMs())
        if (verdict is ContentLiveness.Verdict.Lost) {
            livenessLost(verdict)
            // After a loss nothing else runs this tick, so a held-back grant reload waits for a
            // later tick.
            return
        }
        livenessChanged()
        // A change of grants held back during a Visitor Session is applied once it ends.
        if (reloadForGrants && !shell.visitorSession) {
            startPresentation(null, "capabilities-changed", commanded = true)
        }
    }

    /** Reports the state when the liveness status changed. */
    private fun livenessChanged() {
        val status = liveness.status()
        if (status == lastLiveness) return
        lastLiveness = status
        reportState()
    }

    /**
     * Liveness was declared lost: a Fault is raised and the Presentation is
     * loaded again, after its renderer is killed where it was not answering.
     */
    private fun livenessLost(lost: ContentLiveness.Verdict.Lost) {
        // There is nothing to do once the runtime is gone.
        val rt = runtime ?: return
        // Durations are reported in whole seconds, rounded down: 45 500 ms reports 45.
        shell.raiseFault(
            "content-liveness-timeout",
            "the Presentation stopped sending its liveness signal; it will be loaded again",
            mapOf(
                "silentSeconds" to lost.silentMs / 1000,
                "inARow" to lost.consecutive,
                "reloadInSeconds" to lost.delayMs / 1000,
                "visitorSessionActive" to lost.duringVisitorSession,
                "rendererAnswering" to lost.rendererAnswering,
                "neverSignalled" to lost.neverArmed,
                "package" to rt.pkg.id,
            ),
        )
        livenessChanged()
        // A renderer that is not answering is killed; the reload follows in onRendererGone.
        if (!lost.rendererAnswering) {
            // Set before terminating so onRendererGone takes the lost-liveness path; it is cleared
            // again when no termination was made, and the reload is then posted here instead.
            killedForLiveness = lost.delayMs
            if (rt.terminateRenderer()) return
            killedForLiveness = null
        }
        // Tied to the current generation, so any newer start cancels it.
        reloadForLostSignal(generation, lost.delayMs)
    }

    private fun reloadForLostSignal(mine: Int, delayMs: Long) {
        main.postDelayed({
            if (mine == generation) {
                // Marks the next document as a reload after a loss; startPresentation carries the
                // mark on, and liveness is told of it in onDocumentStarted.
                reloadAfterLoss = true
                startPresentation(null, "content-liveness")
            }
        }, delayMs)
    }

    /**
     * Asks the page which rectangles to cover and hands them, turned to the
     * window, to capture. While the picture is not at rest the whole stage is
     * covered.
     */
    private fun refreshMasks() {
        val now = SystemClock.elapsedRealtime()
        val rt = runtime
        if (rt == null) {
            // With no runtime, covering is told there was nothing to ask at this time.
            shell.capture.covering.nothingToAsk(now)
            return
        }
        // The answer comes later; an answer for an older generation is dropped.
        val mine = generation
        rt.evaluate(masks.script()) { reported ->
            if (mine != generation) return@evaluate
            val quarters = layout.quarters
            val picture = rt.picture()
            // A picture that is not at rest, for example a scrolled one, is covered whole; with no
            // reading at all, the page's rectangles are used.
            val whole = picture != null && !picture.atRest
            val rects =
                if (whole) listOf(CaptureControl.Rect(0, 0, layout.width, layout.height))
                else CaptureMasks.rects(
                    reported, rt.view.width, rt.view.height,
                )?.map { Turned.toWindow(it, layout.width, layout.height, quarters) }
            // An answer that yields no rectangles is not recorded, and nothing is handed to
            // capture.
            if (rects != null) {
                shell.capture.covering.answered(
                    now, SystemClock.elapsedRealtime(), rects,
                )
                // Empty now and empty before means there is nothing new to hand over.
                if (rects.isEmpty() && covered.isEmpty()) return@evaluate
                covered = rects
                shell.capture.control.mask(rects)
            }
        }
    }

    private fun pollNetwork() {
        // Read off the main thread; the answer is handled back on it.
        Thread({
            val now = NetworkStatus.read()
            main.post {
                // Only a real change is logged and sent to the page; a destroyed activity drops
                // the answer.
                if (isDestroyed || now == network) return@post
                network = now
                ShellLog.lifecycle("network-change", "the network changed",
                    mapOf("online" to now.online, "type" to now.type))
                runtime?.emit(PlayerApiEvents.NETWORK_CHANGE, now.toJson())
            }
        }, "network-status").start()
    }

    /** Screen Context as a URL query string; whole numbers without a fraction. */
    private fun contextQuery(context: JsonObject?): String? {
        // No context, or an empty one, gives no query at all.
        if (context.isNullOrEmpty()) return null
        return context.entries.joinToString("&") { (name, value) ->
            val v = value as? JsonPrimitive
            val text = when {
                // Objects and arrays are sent with empty values; a JSON null goes as its text,
                // null.
                v == null -> ""
                // Strings go as they are, without JSON quotes.
                v.isString -> v.content
                else -> {
                    val number = v.doubleOrNull
                    // Example: 3.0 gives 3 and 2.5 gives 2.5; a whole number of size 9e15 or more
                    // keeps its JSON text.
                    if (number != null && number == floor(number) && abs(number) < 9e15)
                        number.toLong().toString()
                    else v.content
                }
            }
            // Both names and values are form-encoded in UTF-8: a room of "Hall A" and a floor of 2
            // give room=Hall+A&floor=2.
            URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(text, "UTF-8")
        }
    }

    fun cutPresentation(cause: String) {
        // The runtime is cut rather than destroyed, then a fresh start follows; that start's
        // teardown still resets liveness and masks.
        runtime?.let {
            runtime = null
            it.cut()
            root.removeView(it.view)
        }
        startPresentation(null, cause)
    }

    // ---- display states ----

    fun showHolding() {
        // A loaded Presentation is never replaced by the holding panel.
        if (runtime != null) return
        // The holding state comes from the socket filter, the Fence verdict and whether the Fence
        // describes itself as needing consent; null means there is nothing to hold for, and
        // nothing changes.
        val state = Waiting.holding(
            SocketFilter.ready, Fence.verdict, Fence.describe().endsWith("needs-consent"),
        ) ?: return
        showWaiting(state,
            if (state == Waiting.State.FILTER_DOWN)
                "SytaVex development Shell\n${SocketFilter.holding()}\nThe socket filter: " +
                    "${SocketFilter.describe()}\n${VariantHooks.idleHint(this)}"
            else
                "SytaVex development Shell\n${Fence.holding()}\n" +
                    "The Fence: ${Fence.describe()}\n${VariantHooks.idleHint(this)}")
    }

    private fun showWaiting(state: Waiting.State?, detail: String = "") {
        waitingFor = state
        waitingDetail = detail
        drawWaiting()
    }

    /** Draws the waiting panel for the current waiting state, or hides it. */
    private fun drawWaiting() {
        // Guarded so that a call before onCreate has built the panel does nothing.
        if (!::waiting.isInitialized) return
        val view = waiting
        val state = waitingFor ?: run {
            view.visibility = View.GONE
            noticesChanged()
            return
        }

        val agent = getString(dev.sytavex.player.shared.R.string.usher_app_agent)
        val guard = getString(dev.sytavex.player.shared.R.string.usher_app_fence)
        val lockTask = inLockTask()
        val connectInstalled = NextApp.present(this, PlayerIpc.AGENT_PACKAGE)
        val guardInstalled = NextApp.present(this, "dev.sytavex.player.fence")
        // The tap depends on the state, on lock task mode and on which of the two apps are
        // installed.
        val tap = Waiting.tap(state, lockTask, guardInstalled, connectInstalled)
        // The panel's one action opens an app, where there is one to open.
        val action = when (tap) {
            Waiting.Tap.NONE -> null
            Waiting.Tap.OPEN_GUARD ->
                Panel.Action(getString(R.string.action_open_app, guard)) {
                    NextApp.open(this, "dev.sytavex.player.fence")
                }
            Waiting.Tap.OPEN_CONNECT ->
                Panel.Action(getString(R.string.action_open_app, agent)) {
                    NextApp.open(this, PlayerIpc.AGENT_PACKAGE)
                }
        }
        val (title, lines) = when (state) {
            Waiting.State.GUARD_MISSING -> getString(R.string.guard_missing_title) to
                listOf(getString(R.string.guard_missing_line, guard))
            Waiting.State.GUARD_WRONG -> getString(R.string.guard_wrong_title) to
                listOf(getString(R.string.guard_wrong_line, guard))
            Waiting.State.GUARD_NEEDS_OK ->
                getString(R.string.guard_needs_ok_title, guard) to
                    listOf(getString(R.string.guard_needs_ok_line, guard))
            Waiting.State.GUARD_STARTING ->
                getString(R.string.guard_starting_title) to listOf(
                    getString(R.string.guard_starting_line, guard),
                    getString(R.string.guard_starting_stays, guard),
                )
            Waiting.State.FILTER_DOWN ->
                getString(R.string.cannot_start_title) to
                    listOf(getString(R.string.cannot_start_line))
            Waiting.State.CONTENT_HELD ->
                getString(R.string.stopped_title) to
                    listOf(getString(R.string.stopped_line))
            Waiting.State.NO_CONTENT -> getString(R.string.nothing_title) to when {
                lockTask -> listOf(getString(R.string.nothing_managed))
                connectInstalled -> listOf(
                    getString(R.string.nothing_not_connected, agent),
                    getString(R.string.nothing_connected),
                )
                else -> listOf(getString(R.string.nothing_install_connect, agent))
            }
        }

        val code = state.code?.let { getString(R.string.problem_code, it) }
        val severity =
            if (state == Waiting.State.NO_CONTENT || state == Waiting.State.GUARD_STARTING)
                // Only no content and a starting guard show as plain waiting; every other state
                // asks for attention.
                Panel.Mark.WAITING else Panel.Mark.ATTENTION
        // A fault's lines and code go on the problem surface; otherwise the
        // lines stay as they are and the code is added beneath.
        val meanings = if (state.fault) emptyList() else lines
        val problem = if (state.fault) Panel.Problem(lines, code ?: "") else null
        val calm = listOfNotNull(
            if (state.fault) null else code,
            null,
        )
        view.show(Panel(
            title = title,
            severity = severity,
            lines = meanings,
            problem = problem,
            action = action,
            addedLines = calm,
        ))
        // The panel is shown only after it holds its new content.
        view.visibility = View.VISIBLE
        noticesChanged()
    }

    private fun noticesChanged() {
        if (!::notices.isInitialized) return
        // The layer is visible while either the waiting panel or a pairing overlay needs it.
        val wanted = if (waiting.visibility == View.VISIBLE || pairingOverlay != null) View.VISIBLE else View.GONE
        if (notices.visibility != wanted) notices.visibility = wanted
    }

    private fun showHeld() {
        showWaiting(
            Waiting.State.CONTENT_HELD,
            "SytaVex development Shell\n" +
            "The Presentation is held back: its renderer kept crashing.\n" +
            "It is shown again when the slot changes or a reload is commanded.")
        reportState()
    }

    fun showPairing(pairing: Pairing?) {
        // Pairing over: the overlay goes, focus returns to the page, and the page may hear RESUME.
        if (pairing == null) {
            pairingOverlay?.let { notices.removeView(it) }
            pairingOverlay = null
            noticesChanged()
            runtime?.view?.requestFocus()
            visibilityChanged()
            return
        }
        // The overlay is made once and reused for each new pairing shown.
        val overlay = pairingOverlay ?: PairingOverlay(this).also {
            pairingOverlay = it
            notices.addView(it, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
        noticesChanged()
        overlay.show(pairing)
        overlay.requestFocus()
        // With the overlay up, the page hears SUSPEND if it was visible.
        visibilityChanged()
    }

    /**
     * A copy of what the window shows, turned back upright. Delivered on the
     * main thread; null where there is nothing to show or the copy fails.
     */
    fun captureWindow(callback: (Bitmap?) -> Unit) {
        val w = window.decorView.width
        val h = window.decorView.height
        // A window with no size answers null at once.
        if (w <= 0 || h <= 0) return callback(null)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The quarters are taken now, so the copy is turned back by the turn it was taken under.
        val quarters = layout.quarters
        try {
            // The result arrives through the main handler.
            PixelCopy.request(window, bitmap, { result ->
                callback(
                    if (result == PixelCopy.SUCCESS) uprightCopy(bitmap, quarters) else null,
                )
            }, main)
        } catch (_: Exception) {
            callback(null)
        }
    }

    /** Turns the window's pixels back by the view's quarters. */
    private fun uprightCopy(bitmap: Bitmap, quarters: Int): Bitmap {
        if (quarters == 0) return bitmap
        // Example: one quarter turns the pixels by -90 degrees, and two by -180.
        val matrix = Matrix().apply { postRotate(-90f * quarters) }
        val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        // The source is recycled only when a new bitmap was made.
        if (upright !== bitmap) bitmap.recycle()
        return upright
    }

    override fun onPageLoaded(url: String) {
        val mine = generation
        ShellLog.lifecycle("presentation-loaded", "the Presentation loaded", mapOf("url" to url))
        // Measure the viewport once the page had a moment to lay out.
        main.postDelayed({
            if (mine != generation) return@postDelayed
            evaluate(ViewportMechanism.MEASURE_SCRIPT) { json ->
                if (mine != generation) return@evaluate
                val m = ViewportMechanism.parseMeasurement(json) ?: return@evaluate
                lastMeasurement = m
                val p = profile
                // A mismatch here only logs a warning; Faults come from pictureMeasured.
                val ok = m.matches(p)
                val v = m.visual
                ShellLog.log(
                    if (ok) ShellLog.Level.INFO else ShellLog.Level.WARN,
                    "lifecycle",
                    if (ok) "viewport-ok" else "viewport-mismatch",
                    "viewport ${m.innerWidth}x${m.innerHeight} at pixel ratio ${m.devicePixelRatio}; " +
                        "profile ${p.id} wants ${p.viewportWidth}x${p.viewportHeight} at ${p.pixelRatio}",
                    mapOf(
                        "mechanism" to mechanism.name,
                        "innerWidth" to m.innerWidth,
                        "innerHeight" to m.innerHeight,
                        "devicePixelRatio" to m.devicePixelRatio,
                        "visualViewportScale" to m.visualViewportScale,
                        "orientationType" to m.orientationType,
                        "orientationAngle" to m.orientationAngle,
                        "portraitMedia" to m.portraitMedia,
                        "visualViewportWidth" to v?.width,
                        "visualViewportHeight" to v?.height,
                        "visualViewportOffsetLeft" to v?.offsetLeft,
                        "visualViewportOffsetTop" to v?.offsetTop,
                    ),
                )
                // A picture problem is measured once more after a short wait
                // before it is reported.
                if (pictureProblems(m).isEmpty()) {
                    pictureMeasured(m)
                } else {
                    main.postDelayed({
                        if (mine != generation) return@postDelayed
                        evaluate(ViewportMechanism.MEASURE_SCRIPT) { again ->
                            if (mine == generation) pictureMeasured(
                                ViewportMechanism.parseMeasurement(again) ?: m,
                            )
                        }
                    }, PICTURE_MEASURED_AGAIN_MS)
                }
            }
        }, PICTURE_MEASURED_AFTER_MS)
    }

    /** The measurement's picture problems, plus a scrolled Web Runtime view. */
    fun pictureProblems(m: ViewportMeasurement): List<String> {
        val reading = runtime?.picture()
        return m.pictureProblems() +
            if (reading != null && !reading.atRest)
                listOf("the Web Runtime's view is scrolled to ${reading.scrollX}, ${reading.scrollY} pixels")
            else emptyList()
    }

    private fun pictureMeasured(m: ViewportMeasurement) {
        // A runtime gone since the measurement ends this without recording anything.
        val rt = runtime ?: return
        val pkg = rt.pkg
        val problems = pictureProblems(m)
        pictureProblemsAtLoad = problems
        // The slot's record decides whether this result is told at all, logged as a warning, or
        // raised as a Fault.
        val told = shell.pictureMismatches.measured(pkg.manifestSha256, problems.isNotEmpty())
        if (told == Picture.Told.NOTHING) {
            // Even with nothing to tell, the state is reported, since pictureWord may have
            // changed.
            reportState()
            return
        }

        val reading = rt.picture()
        val v = m.visual
        val context = mapOf(
            "problems" to problems,
            "innerWidth" to m.innerWidth,
            "innerHeight" to m.innerHeight,
            "visualViewportWidth" to v?.width,
            "visualViewportHeight" to v?.height,
            "visualViewportOffsetLeft" to v?.offsetLeft,
            "visualViewportOffsetTop" to v?.offsetTop,
            "visualViewportPageLeft" to v?.pageLeft,
            "visualViewportPageTop" to v?.pageTop,
            "visualViewportScale" to m.visualViewportScale,
            "scrollX" to m.scrollX,
            "scrollY" to m.scrollY,
            "viewScrollX" to reading?.scrollX,
            "viewScrollY" to reading?.scrollY,
            "viewScrollRangeX" to reading?.rangeX,
            "viewScrollRangeY" to reading?.rangeY,
            "turn" to turn.wire,
            "turnMechanism" to if (turn == Turn.NONE) null else turnMechanism,
            "effectiveTurnMechanism" to if (turn == Turn.NONE) null else effectiveTurnMechanism,
            "viewQuarters" to layout.quarters,
            "webRuntime" to engineDescription(),
            "package" to pkg.id,
        )
        val why = "the visual viewport is not the layout viewport: ${problems.joinToString("; ")}"
        if (told == Picture.Told.FAULT) shell.raiseFault("visual-viewport-mismatch", why, context)
        else ShellLog.log(ShellLog.Level.WARN, "lifecycle", "visual-viewport-mismatch", why, context)
        reportState()
    }

    /** Whether the picture was found right once the page loaded. */
    val pictureWord: String
        get() = when (pictureProblemsAtLoad?.isEmpty()) {
            // Null until measured, so a page not yet measured reads unmeasured rather than ok.
            null -> "unmeasured"
            true -> "ok"
            false -> "mismatch"
        }

    /** The Web Runtime's picture reading and how often it was refused. */
    fun picture(): Pair<Picture.Reading, Long>? {
        val rt = runtime ?: return null
        val reading = rt.picture() ?: return null
        return reading to rt.pictureRefusals()
    }

    override fun onLoadFailed(url: String, description: String) {
        val mine = generation
        shell.raiseFault("load-failed", "the Presentation failed to load",
            mapOf("url" to url, "error" to description))
        // Retried after LOAD_RETRY_DELAY_MS unless a newer start came first.
        main.postDelayed({ if (mine == generation) startPresentation(null, "load-failed") }, LOAD_RETRY_DELAY_MS)
    }

    override fun onRendererGone(didCrash: Boolean) {
        // A renderer gone under a replaced or finishing activity is not reported.
        if (!RendererGoneRule.reports(
                shell.activity === this,
                isFinishing || isDestroyed,
            )
        ) {
            ShellLog.lifecycle(
                "renderer-gone-ignored",
                "the renderer went away under an activity that has been replaced",
            )
            // Advancing the generation drops pending continuations; the runtime is torn down
            // without a Fault or a reload.
            generation++
            teardownPresentation()
            return
        }
        // Read before teardown clears the runtime.
        val pkg = runtime?.pkg
        // Killed for a lost liveness signal: reloaded after its delay, not
        // counted against the crash loop.
        killedForLiveness?.let { delayMs ->
            killedForLiveness = null
            ShellLog.lifecycle(
                "renderer-killed",
                "the renderer of a Presentation that lost its liveness signal was killed",
            )
            val mine = ++generation
            teardownPresentation()
            reportState()
            reloadForLostSignal(mine, delayMs)
            return
        }
        // Deaths the Shell caused itself are logged, not raised; any other death is a
        // renderer-crash Fault.
        if (killedForUnresponsive) {
            killedForUnresponsive = false
            ShellLog.lifecycle("renderer-killed", "the unresponsive renderer was killed")
        } else if (killedForFlood) {
            killedForFlood = false
            ShellLog.lifecycle("renderer-killed",
                "the renderer of a Presentation that kept flooding the Shell was killed")
        } else {
            shell.raiseFault(
                "renderer-crash", "the renderer process is gone",
                mapOf("crashed" to didCrash, "package" to pkg?.id),
            )
        }
        // A new generation outdates anything posted for the dead page.
        val mine = ++generation
        teardownPresentation()

        val now = SystemClock.elapsedRealtime()
        crashTimes.addLast(now)
        // Keeps only the deaths within CRASH_WINDOW_MS of this one.
        while (crashTimes.isNotEmpty() && now - crashTimes.first() > CRASH_WINDOW_MS) {
            crashTimes.removeFirst()
        }
        // Example: deaths at 0, 2 and 4 minutes make three in the window, so the Presentation is
        // held; had the third come at 6 minutes, the first would have been dropped and a reload
        // would follow instead.
        if (crashTimes.size >= CRASH_LOOP_COUNT) {
            held = true
            shell.raiseFault(
                "crash-loop",
                "the renderer keeps dying; the Presentation is held back" +
                    " until the slot changes or a reload is commanded",
                mapOf(
                    "deaths" to crashTimes.size,
                    "windowSeconds" to CRASH_WINDOW_MS / 1000,
                    "package" to pkg?.id,
                    "manifestSha256" to pkg?.manifestSha256,
                ),
            )
            showHeld()
            return
        }
        // Backoff doubles with each death in the window.
        main.postDelayed(
            { if (mine == generation) startPresentation(null, "renderer-gone") },
            RELOAD_BACKOFF_MS shl (crashTimes.size - 1))
    }

    override fun onBridgeFlood(refused: Int) {
        val pkg = runtime?.pkg
        // Only a Fault: the page is not ended or reloaded here.
        shell.raiseFault(
            "bridge-flood",
            "the Presentation keeps sending Player API calls that are refused",
            mapOf("refused" to refused, "windowSeconds" to Bridge.FLOOD_WINDOW_MS / 1000, "package" to pkg?.id),
        )
    }

    override fun onMessageFlood(flood: PageIntake.Report) {
        val rt = runtime ?: return
        shell.raiseFault(
            "message-flood",
            "the Presentation keeps sending the Shell far more messages than are taken; " +
                "its page is ended and will be loaded again",
            mapOf(
                "messages" to flood.messages,
                "taken" to flood.taken,
                "dropped" to flood.dropped,
                "droppedChars" to flood.droppedChars,
                "windowSeconds" to PageIntake.FLOOD_WINDOW_MS / 1000,
                "package" to rt.pkg.id,
            ),
        )
        // A second report once the flood has settled.
        val intake = rt.intake()
        main.postDelayed({
            val after = intake.report()
            ShellLog.lifecycle(
                "message-flood-over",
                "the flood is behind the Shell",
                mapOf(
                    "messages" to after.messages,
                    "taken" to after.taken,
                    "dropped" to after.dropped,
                    "burstMessages" to after.burstMessages,
                    "burstMs" to Math.round(after.burstMs * 10) / 10.0,
                    "burstThreadMs" to Math.round(after.burstThreadMs * 10) / 10.0,
                    "burstThreadMessages" to after.burstThreadMessages,
                    "burstChars" to after.burstChars,
                    "readFirst" to !PageChannel.direct,
                    "package" to rt.pkg.id,
                ),
            )
        }, FLOOD_SETTLE_MS)
        // Marked so onRendererGone logs a kill; where no termination was made, onRendererGone is
        // called here directly, so the page still ends and the death counts toward the crash loop.
        killedForFlood = true
        if (!rt.terminateRenderer()) {
            onRendererGone(false)
        }
    }

    override fun onDocumentStarted(url: String) {
        // A new document starts capture, masks, faults and liveness afresh.
        shell.capture.control.reloaded()
        shell.capture.covering.documentStarted(SystemClock.elapsedRealtime())
        covered = emptyList()
        masks.clear()
        faultBudget.documentStarted()
        // A new document ends any Visitor Session.
        shell.visitorSession = false
        shell.embedded.engine.documentStarted()
        // Liveness learns whether this document is a reload after a lost signal; the flag is then
        // used up.
        liveness.documentStarted(reloadAfterLoss)
        reloadAfterLoss = false
        livenessChanged()
    }

    override fun onScriptError(message: String, source: String?, line: Int) {
        val rt = runtime ?: return
        val pkg = rt.pkg
        // Counts against the same budget as the Faults the page reports.
        if (!faultBudget.take()) return
        shell.raiseFault(
            "script-error", "a script error in the Presentation was not caught",
            mapOf("error" to message.take(1024), "source" to source?.take(300),
                "line" to line, "package" to pkg.id),
            ExceptionInput("script-error", message.take(1024), null, null,
                source?.take(300), line),
        )
    }

    override fun onRendererUnresponsive(seconds: Int) {
        // Liveness already lost: it is handled there.
        if (liveness.status() == ContentLiveness.Status.LOST) return
        val outcome = liveness.rendererUnresponsive(
            shell.visitorSession, seconds * 1000L,
        )
        // When liveness turns this into a loss, that path handles it, killing or reloading as it
        // decides.
        if (outcome is ContentLiveness.Verdict.Lost) return livenessLost(outcome)
        val pkg = runtime?.pkg
        shell.raiseFault("renderer-unresponsive", "the renderer stopped answering",
            mapOf("seconds" to seconds, "package" to pkg?.id))
        // Marked so the coming renderer death is logged as a kill; without a runtime or a
        // termination the mark is removed and the Presentation is restarted at once.
        killedForUnresponsive = true
        val rt = runtime
        if (rt == null || !rt.terminateRenderer()) {
            killedForUnresponsive = false
            startPresentation(null, "renderer-unresponsive")
        }
    }

    override fun onLeftPackageOrigin(url: String) {
        val mine = generation
        val now = SystemClock.elapsedRealtime()
        strayTimes.addLast(now)
        while (strayTimes.isNotEmpty() && now - strayTimes.first() > STRAY_WINDOW_MS) {
            strayTimes.removeFirst()
        }
        // Example: the sixth stray within a minute waits STRAY_BACKOFF_MS, 5000 ms, before the
        // reload; up to five wait 200 ms.
        val delay = if (strayTimes.size > STRAY_THRESHOLD) STRAY_BACKOFF_MS else 200L
        main.postDelayed({ if (mine == generation) startPresentation(null, "left-package-origin") }, delay)
    }

    override fun onStorageOverQuota(bytes: Long, quota: Long) {
        val pkg = runtime?.pkg ?: return
        // The generation moves and the runtime is torn down before its storage is cleared; then a
        // fresh start loads the Package again.
        generation++
        teardownPresentation()
        val cleared = shell.profiles.clear(pkg.id)
        shell.raiseFault(
            "storage-quota-exceeded",
            "the Package's web storage is over its quota and was cleared",
            mapOf(
                "bytes" to bytes,
                "quota" to quota,
                "package" to pkg.id,
                "cleared" to cleared,
            ),
        )
        startPresentation(null, "storage-quota-exceeded")
    }

    @Deprecated("Back never leaves the kiosk")
    override fun onBackPressed() {}

    /**
     * Durations are in milliseconds unless a name says otherwise.
     */
    private companion object {
        const val COVER_MS = 500L
        /**
         * This many renderer deaths within CRASH_WINDOW_MS hold the Presentation back.
         */
        const val CRASH_LOOP_COUNT = 3
        const val CRASH_WINDOW_MS = 300_000L
        const val FLOOD_SETTLE_MS = 1000L
        const val NETWORK_EVERY_TICKS = 5L
        /**
         * Name of the shared preferences file where the honoured ask for each turn is kept.
         */
        const val ORIENTATION_PREFS = "orientation"
        const val ORIENTATION_SETTLE_MS = 2000L
        const val PICTURE_MEASURED_AGAIN_MS = 300L
        const val STRAY_WINDOW_MS = 60_000L
        const val TICK_MS = 1000L
    }
}

/**
 * File-level delays in milliseconds, and the stray count that switches to the longer stray
 * backoff.
 */
private const val LOAD_RETRY_DELAY_MS = 5_000L
private const val RELOAD_BACKOFF_MS = 500L
private const val STRAY_THRESHOLD = 5
private const val STRAY_BACKOFF_MS = 5_000L
private const val PICTURE_MEASURED_AFTER_MS = 400L
