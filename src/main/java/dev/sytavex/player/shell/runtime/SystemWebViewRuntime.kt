package dev.sytavex.player.shell.runtime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Insets
import android.net.Uri
import android.net.http.SslError
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.ActionMode
import android.view.View
import android.view.WindowInsets
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.ServiceWorkerClient
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewRenderProcess
import android.webkit.WebViewRenderProcessClient

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.WebViewMediaIntegrityApiStatusConfig

import dev.sytavex.player.shell.VariantHooks
import dev.sytavex.player.shell.analytics.CollectorRules
import dev.sytavex.player.shell.analytics.CollectorScript
import dev.sytavex.player.shell.analytics.PlayerAnalytics
import dev.sytavex.player.shell.bridge.Bridge
import dev.sytavex.player.shell.bridge.BridgeMethod
import dev.sytavex.player.shell.bridge.PageIntake
import dev.sytavex.player.shell.bridge.PlayerApiEvents
import dev.sytavex.player.shell.display.Picture
import dev.sytavex.player.shell.display.StageContext
import dev.sytavex.player.shell.display.TurnedLayout
import dev.sytavex.player.shell.display.ViewportMechanism
import dev.sytavex.player.shell.log.ShellLog
import dev.sytavex.player.shell.pkg.InstalledPackage
import dev.sytavex.player.shell.sandbox.UrlParts

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.max

import kotlinx.serialization.json.JsonObject

// The Presentation's Web Runtime on the system WebView: navigation is held
// to the Package origin over https, windows, downloads, permissions and web
// dialogs are refused and recorded, and the Package talks to the Shell over
// origin-restricted message channels while the Shell talks to the Package
// through the reply proxies those channels hand over.
class SystemWebViewRuntime(
    context: Context,
    override val pkg: InstalledPackage,
    presetLocalHosts: Set<String>,
    private val storageQuotaBytes: Long,
    withContentSecurityPolicy: Boolean,
    private val testTrustCertificateSha256: String,
    private val viewport: ViewportMechanism,
    // A document-start script for a turned screen, or null.
    private val turnedScreenScript: String? = null,
    bridgeMethods: Map<String, BridgeMethod>,
    profiles: PackageProfiles,
    private val listener: WebRuntime.Listener,
    // The granted methods, read live; empty grants nothing.
    granted: () -> Set<String> = { emptySet() },
    // The credentials the Shell holds for a proxy, read when they are needed.
    proxyCredentials: (String) -> Map<String, String>? = { null },
    // The Presentation's analytics inlet, or null when nothing is collected.
    // Present, the collector is installed at document start and its channel
    // is owned here.
    private val analytics: PlayerAnalytics? = null,
    // Off only in a development build told to leave the page guard off.
    private val pageGuard: Boolean = true,
    // Turns the Media Integrity API off where the Web Runtime has the
    // setting; left on only in a development build told to.
    private val mediaIntegrityOff: Boolean = true,
    // The layout of a turned screen, or null.
    stage: TurnedLayout? = null,
    // Keeps the picture still: the view is not scrolled, zoomed or pushed
    // by the keyboard, and every refusal is counted and recorded.
    private val holdPicture: Boolean = true,
) : WebRuntime {
    // Refusals counted by reason, so a page probing the boundary is a
    // rising count rather than a flood of lines.
    private val collectorRefusals = HashMap<String, Int>()
    private val proxyBodyRefusals = HashMap<String, Int>()

    // One worker and a bounded queue: when the bodies outrun the reader
    // they are refused as busy, never queued without limit.
    private val bodyReader = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(8),
    ) { task -> Thread(task, "proxy-bodies").apply { isDaemon = true } }

    private val main = Handler(Looper.getMainLooper())
    private val responder = PackageResponder(
        pkg, presetLocalHosts, withContentSecurityPolicy, granted, proxyCredentials,
        prepareProxyConnection = {
            VariantHooks.prepareProxyConnection(it, testTrustCertificateSha256)
        },
    )
    private val webView = KioskWebView(
        if (stage != null) StageContext(context) { stage.quarters } else context,
        stage,
    )
    private val stores = profiles.attach(webView, pkg)
    // The page's messages are budgeted; the time they cost is measured on
    // this thread's cpu clock.
    private val intake = PageIntake(
        threadNanos = { Debug.threadCpuTimeNanos() },
        onFlood = listener::onMessageFlood,
    )
    private val bridge = Bridge(
        pkg, bridgeMethods, granted = granted,
        onRefusal = { reason, data -> ShellLog.refusal("bridge-refused", "refused a bridge message: $reason", data) },
        onFlood = listener::onBridgeFlood,
    )
    private var eventProxy: JavaScriptReplyProxy? = null
    private var collectorInstalled = false
    private var collectorProxy: JavaScriptReplyProxy? = null
    private var cutting = false

    private var lastPong = 0L
    // Set when a ping is asked, cleared when it is answered.
    private var pingOutstandingSince = 0L
    private var reportedUnresponsive = false
    private var destroyed = false

    override val engine: WebRuntime.EngineInfo = engineInfo()

    init {
        VariantHooks.configureWebRuntimeDebugging()
        webView.setBackgroundColor(Color.BLACK)
        // No long press, no selection and no haptic answer: the page has
        // the touch, nothing else.
        webView.isLongClickable = false
        webView.isHapticFeedbackEnabled = false
        webView.setOnLongClickListener { true }
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true)
        // No edge glow and no scroll bars.
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // The view takes no part in autofill.
        webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(false)
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            setSafeBrowsingEnabled(false)
            setSaveFormData(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
            // The network is closed until the Package declares allowances.
            blockNetworkLoads = pkg.manifest.networkAllow.isEmpty()
        }
        // No attribution reports where the Web Runtime has the setting; where
        // it does not, the audit says so.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ATTRIBUTION_REGISTRATION_BEHAVIOR)) {
            WebSettingsCompat.setAttributionRegistrationBehavior(
                webView.settings, WebSettingsCompat.ATTRIBUTION_BEHAVIOR_DISABLED,
            )
        }
        // Media Integrity off where the Web Runtime has the setting, left
        // alone and said so when a development build is told to.
        if (!mediaIntegrityOff) {
            ShellLog.log(
                ShellLog.Level.WARN, "audit", "media-integrity-left-on",
                "this development build was told to leave the Media Integrity setting alone " +
                        "(test.leaveMediaIntegrityOn)",
            )
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.WEBVIEW_MEDIA_INTEGRITY_API_STATUS)) {
            WebSettingsCompat.setWebViewMediaIntegrityApiStatus(
                webView.settings,
                WebViewMediaIntegrityApiStatusConfig
                    .Builder(WebViewMediaIntegrityApiStatusConfig.WEBVIEW_MEDIA_INTEGRITY_API_DISABLED)
                    .build(),
            )
        }
        viewport.configure(webView, holdPicture)
        // The turned-screen script, installed before the first load.
        if (turnedScreenScript != null &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) {
            WebViewCompat.addDocumentStartJavaScript(
                webView, turnedScreenScript, setOf("*"),
            )
        }
        stores.cookies.apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, false)
        }
        responder.onMainFrameRefused = { url ->
            main.post { if (!destroyed) listener.onLeftPackageOrigin(url) }
        }
        webView.webViewClient = Client()
        webView.webChromeClient = Chrome()
        // A download is recorded and refused.
        webView.setDownloadListener { url, _, _, mimeType, _ ->
            ShellLog.refusal(
                "download-blocked", "refused a download",
                mapOf(
                    "url" to url.take(500), "mimeType" to mimeType,
                    "package" to pkg.id,
                ),
            )
        }

        // A renderer the system reports as unresponsive is reported at once.
        webView.webViewRenderProcessClient = object : WebViewRenderProcessClient() {
            override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) {
                reportUnresponsive(silentForSeconds = 0)
            }

            override fun onRenderProcessResponsive(view: WebView, renderer: WebViewRenderProcess?) {}
        }

        // Service worker traffic goes through the same responder, with the
        // same restrictions as the view; its settings are set on their own.
        val serviceWorkers = stores.serviceWorkers
        serviceWorkers.serviceWorkerWebSettings.apply {
            setAllowContentAccess(false)
            setAllowFileAccess(false)
            blockNetworkLoads = pkg.manifest.networkAllow.isEmpty()
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        serviceWorkers.setServiceWorkerClient(object : ServiceWorkerClient() {
            override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? =
                responder.respond(request, fromServiceWorker = true)
        })
        EgressGate.use(responder.policy, pkg.id)
        installBridge()
        removePeerConnections()
        main.postDelayed(::watch, WATCH_INTERVAL_MS)
    }

    override val view: View get() = webView

    private fun engineInfo(): WebRuntime.EngineInfo {
        val webViewPackage = WebView.getCurrentWebViewPackage()
        return WebRuntime.EngineInfo("android-system-webview", webViewPackage?.packageName, webViewPackage?.versionName)
    }

    override fun audit(): List<WebRuntime.AuditItem> {
        val settings = webView.settings
        return buildList {
            add(auditItem("allowFileAccess", !settings.allowFileAccess, settings.allowFileAccess))
            add(auditItem("allowContentAccess", !settings.allowContentAccess, settings.allowContentAccess))
            add(auditItem("allowFileAccessFromFileURLs", !settings.allowFileAccessFromFileURLs, settings.allowFileAccessFromFileURLs))
            add(auditItem("allowUniversalAccessFromFileURLs", !settings.allowUniversalAccessFromFileURLs, settings.allowUniversalAccessFromFileURLs))
            add(auditItem("mixedContentMode", settings.mixedContentMode == WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode))
            add(auditItem("javaScriptCanOpenWindowsAutomatically", !settings.javaScriptCanOpenWindowsAutomatically, settings.javaScriptCanOpenWindowsAutomatically))
            add(auditItem("supportMultipleWindows", settings.supportMultipleWindows(), settings.supportMultipleWindows()))
            add(auditItem("safeBrowsingEnabled", !settings.safeBrowsingEnabled, settings.safeBrowsingEnabled))
            add(auditItem("serviceWorkerClient", true, "set"))
            add(auditItem("webContentsDebugging", true, false))
            add(auditItem(
                "egressGate", EgressGate.inForce || EgressGate.unavailable,
                when {
                    EgressGate.inForce -> "in force"
                    EgressGate.unavailable -> "unavailable on this Web Runtime"
                    else -> "not in force"
                },
            ))
            add(auditItem(FenceRule.AUDIT_ITEM, Fence.ready, Fence.describe()))
            val profile = stores.profileName
            add(auditItem("packageProfile", true, profile ?: "none: this Web Runtime has no profiles, the stores are shared"))
            val verdict = MediaIntegrityRule.decide(mediaIntegritySetting(), mediaIntegritySeen)
            add(auditItem(MediaIntegrityRule.AUDIT_ITEM, verdict.loads, verdict.says))
            add(auditItem(
                "autofill", webView.importantForAutofill == View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS,
                if (webView.importantForAutofill == View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS) {
                    "the view takes no part"
                } else {
                    "the view takes part"
                },
            ))
            val attribution = attributionReporting()
            add(auditItem(
                "attributionReporting", attribution != false,
                when (attribution) {
                    true -> "disabled"
                    false -> "not disabled"
                    null -> "this Web Runtime has no such setting"
                },
            ))
            add(auditItem("bridgeOriginRestricted", WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER), WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)))
            add(auditItem("analyticsCollector", true, if (collectorInstalled) "installed" else "absent"))
            add(auditItem("engine", engine.version != null, "${engine.packageName} ${engine.version}"))
        }
    }

    // Null where the Web Runtime has no attribution setting.
    private fun attributionReporting(): Boolean? {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.ATTRIBUTION_REGISTRATION_BEHAVIOR)) return null
        return WebSettingsCompat.getAttributionRegistrationBehavior(webView.settings) ==
                WebSettingsCompat.ATTRIBUTION_BEHAVIOR_DISABLED
    }

    // Disabled only when the default is off and no rule overrides it.
    override fun mediaIntegritySetting(): MediaIntegrityRule.Setting {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEBVIEW_MEDIA_INTEGRITY_API_STATUS)) {
            return MediaIntegrityRule.Setting.UNSUPPORTED
        }
        val status = WebSettingsCompat.getWebViewMediaIntegrityApiStatus(webView.settings)
        return if (status.defaultStatus == WebViewMediaIntegrityApiStatusConfig.WEBVIEW_MEDIA_INTEGRITY_API_DISABLED &&
            status.overrideRules.isEmpty()
        ) {
            MediaIntegrityRule.Setting.DISABLED
        } else {
            MediaIntegrityRule.Setting.NOT_DISABLED
        }
    }

    // Asks the page whether a Media Integrity provider is present. The
    // answer is whichever comes first, the page's or the give-up after
    // LOOK_MS; it is given once.
    override fun lookForMediaIntegrity(done: (MediaIntegrityRule.Seen) -> Unit) {
        var answered = false
        fun answer(seen: MediaIntegrityRule.Seen) {
            if (answered) return
            answered = true
            // An unknown answer does not overwrite what an earlier look saw;
            // it is only noted.
            if (seen != MediaIntegrityRule.Seen.UNKNOWN) {
                mediaIntegritySeen = seen
            } else {
                mediaIntegrityLookUnanswered = true
            }
            done(seen)
        }
        // A destroyed view never answers: the answer comes now.
        if (destroyed) {
            answer(MediaIntegrityRule.Seen.UNKNOWN)
            return
        }
        main.postDelayed({ answer(MediaIntegrityRule.Seen.UNKNOWN) }, LOOK_MS)
        webView.evaluateJavascript(
            MediaIntegrityRule.PROBE,
        ) { answer(MediaIntegrityRule.seen(it)) }
    }

    override fun load(path: String?, query: String?) {
        val url = (if (path == null) pkg.entryUrl else pkg.urlFor(path)) +
                (if (query.isNullOrEmpty()) "" else "?$query")
        // A new load starts the renderer watch afresh.
        lastPong = System.currentTimeMillis()
        pingOutstandingSince = 0
        reportedUnresponsive = false
        webView.loadUrl(url)
    }

    override fun evaluate(script: String, callback: (String?) -> Unit) {
        if (destroyed) {
            callback(null)
        } else {
            webView.evaluateJavascript(script) { callback(it) }
        }
    }

    override fun currentUrl(): String? = if (destroyed) null else webView.url

    override fun picture(): Picture.Reading? = if (destroyed) null else webView.reading()

    override fun pictureRefusals(): Long = webView.refused

    // Shell to Package over the reply proxy taken from the bridge, only
    // while a Package document is loaded.
    override fun emit(event: String, data: JsonObject): Boolean {
        val proxy = eventProxy ?: return false
        if (destroyed || !isPackageUrl(webView.url)) return false
        return try {
            proxy.postMessage(PlayerApiEvents.message(event, data))
            true
        } catch (_: Exception) {
            false
        }
    }

    override fun rendererSilentMs(): Long =
        if (pingOutstandingSince == 0L) 0L else System.currentTimeMillis() - pingOutstandingSince

    override fun bridgeCounters(): Bridge.Counters = bridge.counters

    override fun intake(): PageIntake = intake

    // Terminates this WebView's renderer; false when there is none or it
    // would not terminate.
    override fun terminateRenderer(): Boolean {
        if (destroyed) return false
        return webView.webViewRenderProcess?.terminate() == true
    }

    // Terminates the renderer and destroys the runtime; the renderer's
    // departure that follows is not reported as news.
    override fun cut() {
        if (destroyed) return
        val renderer = webView.webViewRenderProcess
        cutting = true
        if (renderer != null) {
            try {
                renderer.terminate()
            } catch (_: Exception) {
            }
        }
        destroy()
    }

    override fun destroy() {
        if (destroyed) return
        destroyed = true
        main.removeCallbacksAndMessages(null)
        bodyReader.shutdownNow()
        responder.onMainFrameRefused = null
        EgressGate.release(responder.policy)
        webView.stopLoading()
        webView.webChromeClient = null
        webView.destroy()
    }

    // The bridge is an origin-restricted message listener; without one
    // there is no bridge.
    private fun installBridge() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            ShellLog.log(
                ShellLog.Level.WARN, "audit", "bridge-unavailable",
                "this Web Runtime has no origin-restricted message channel; the bridge is off",
            )
            return
        }
        PageChannel.add(webView, BRIDGE_NAME, setOf(pkg.origin), intake) { view, message, sourceOrigin, isMainFrame, replyProxy ->
            if (!destroyed) {
                val data = pageText(message)
                // Text over the budget is turned away before it is read.
                if (data == null || intake.admitChars(data.length, true)) {
                    val accepted = bridge.accepted
                    val gateDecision = bridge.onMessage(
                        data,
                        sourceOrigin.toString().trimEnd('/'),
                        isMainFrame, isPackageUrl(view.url),
                    )
                    // A message the bridge accepted hands over the reply
                    // proxy that events go out on.
                    if (bridge.accepted != accepted) eventProxy = replyProxy
                    if (gateDecision != null) replyProxy.postMessage(gateDecision)
                }
            }
        }
        if (!pageGuard) {
            ShellLog.log(
                ShellLog.Level.WARN, "audit", "page-guard-off",
                "this development build was told to leave the page guard off " +
                    "(test.leavePageGuardOff)",
            )
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(
                webView, PageGuard.script(GUARDED), setOf(pkg.origin),
            )
        } else {
            ShellLog.log(
                ShellLog.Level.WARN, "audit", "page-guard-unavailable",
                "this Web Runtime cannot run a script at document start; a page's messages " +
                    "are counted by the Shell alone",
            )
        }
        // In the top frame, a scroll of the document is answered by
        // scrolling it back to the origin.
        if (holdPicture) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(
                    webView,
                    Picture.HOLD_SCRIPT,
                    setOf(pkg.origin),
                )
            } else {
                ShellLog.log(
                    ShellLog.Level.WARN, "audit", "picture-hold-partial",
                    "this Web Runtime cannot run a script at document start; a document that " +
                        "hides its overflow and is scrolled by a script stays scrolled",
                )
            }
        }
        installProxyBodies()
        installCollector()
    }

    // The collector goes into every Package document before the page's own
    // scripts, and its channel takes messages only from the main frame of a
    // Package document at the Package origin.
    private fun installCollector() {
        val analytics = analytics ?: return
        if (!(WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
        ) {
            ShellLog.log(
                ShellLog.Level.WARN, "audit", "collector-unavailable",
                "this Web Runtime cannot run a script at document start; there is no " +
                    "autocapture and no replay",
            )
            return
        }
        val script = CollectorScript.get { webView.context.assets.open(CollectorScript.ASSET) }
        if (script == null) {
            ShellLog.log(
                ShellLog.Level.ERROR, "audit", "collector-missing",
                "the collector is not among the Shell's files; there is no autocapture and no replay",
            )
            return
        }
        PageChannel.add(webView, CollectorRules.CHANNEL, setOf(pkg.origin), intake) { view, message, sourceOrigin, isMainFrame, replyProxy ->
            if (!destroyed) {
                val data = pageText(message)
                // Text over the budget is turned away before it is read.
                if (data == null || intake.admitChars(data.length, false)) {
                    val refused = when {
                        sourceOrigin.toString().trimEnd('/') != pkg.origin -> "wrong-origin"
                        !isMainFrame -> "not-main-frame"
                        !isPackageUrl(view.url) -> "not-package-document"
                        else -> {
                            collectorProxy = replyProxy
                            // Answers go back on the main thread, and only
                            // over the channel this message came on.
                            analytics.collectorMessage(
                                data,
                                { text ->
                                    main.post {
                                        if (!destroyed && collectorProxy === replyProxy) {
                                            postToCollector(text)
                                        }
                                    }
                                },
                                { reason ->
                                    main.post { collectorRefused(reason) }
                                },
                            )
                        }
                    }
                    if (refused != null) collectorRefused(refused)
                }
            }
        }
        WebViewCompat.addDocumentStartJavaScript(webView, script, setOf(pkg.origin))
        collectorInstalled = true
    }

    // The collector's configuration, for a loaded Package document only.
    override fun analyticsConfig(config: String) {
        if (!destroyed && isPackageUrl(webView.url)) postToCollector(config)
    }

    private fun postToCollector(message: String) {
        try {
            collectorProxy?.postMessage(message)
        } catch (_: Exception) {
        }
    }

    // Counted per reason and logged on the first and every hundredth; at
    // most 32 reasons are kept.
    private fun collectorRefused(reason: String) {
        val count = (collectorRefusals[reason] ?: 0) + 1
        if (collectorRefusals.size < 32 || reason in collectorRefusals) collectorRefusals[reason] = count
        if (count == 1 || count % 100 == 0) {
            ShellLog.refusal(
                "analytics-refused", "refused what the collector handed over: $reason",
                mapOf("reason" to reason, "count" to count, "package" to pkg.id),
            )
        }
    }

    // The request bodies of the manifest's proxies that take a body are
    // captured by a document-start script and handed over on their own
    // channel.
    private fun installProxyBodies() {
        val paths = pkg.manifest.proxies
            .filter { it.methods.any { method -> method in ProxyBodies.METHODS } }
            .map { it.path }
        if (paths.isEmpty()) return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            ShellLog.log(
                ShellLog.Level.WARN, "audit", "proxy-bodies-unavailable",
                "this Web Runtime cannot run a script at document start; proxies carry no request bodies",
            )
            return
        }
        PageChannel.add(webView, ProxyBodies.CHANNEL, setOf(pkg.origin), intake) { view, message, sourceOrigin, isMainFrame, _ ->
            if (!destroyed) {
                val data = pageText(message)
                if (data == null || intake.admitChars(data.length, false)) {
                    val refused = when {
                        sourceOrigin.toString().trimEnd('/') != pkg.origin -> "wrong-origin"
                        !isMainFrame -> "not-main-frame"
                        !isPackageUrl(view.url) -> "not-package-document"
                        // Read off the main thread; a full queue is
                        // refused as busy.
                        else -> try {
                            bodyReader.execute {
                                val refusal = responder.proxyBodies.offer(data)
                                if (refusal != null) main.post {
                                    if (!destroyed) proxyBodyRefused(refusal)
                                }
                            }
                            null
                        } catch (_: RejectedExecutionException) {
                            "busy"
                        }
                    }
                    if (refused != null) proxyBodyRefused(refused)
                }
            }
        }
        WebViewCompat.addDocumentStartJavaScript(
            webView, ProxyBodies.script(paths), setOf(pkg.origin),
        )
    }

    private fun proxyBodyRefused(reason: String) {
        val count = (proxyBodyRefusals[reason] ?: 0) + 1
        proxyBodyRefusals[reason] = count
        if (count == 1 || count % 100 == 0) {
            ShellLog.refusal(
                "proxy-refused", "refused a proxy request body: $reason",
                mapOf("reason" to reason, "count" to count, "package" to pkg.id),
            )
        }
    }

    // Removes the peer connection constructors before any page script runs.
    private fun removePeerConnections() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            ShellLog.log(
                ShellLog.Level.WARN, "audit", "peer-connections-not-removed",
                "this Web Runtime cannot run a script at document start; a page keeps its peer " +
                    "connection constructors, and the socket filter and the Fence are what stop " +
                    "what it sends",
            )
            return
        }
        WebViewCompat.addDocumentStartJavaScript(
            webView,
            REMOVE_PEER_CONNECTIONS,
            setOf("*"),
        )
    }

    // Every tick pings the renderer and checks the storage quota.
    private fun watch() {
        if (destroyed) return
        val now = System.currentTimeMillis()
        if (pingOutstandingSince == 0L) {
            // The silence is timed from the moment the ping is asked.
            pingOutstandingSince = now
            webView.evaluateJavascript("1") {
                lastPong = System.currentTimeMillis()
                pingOutstandingSince = 0
                reportedUnresponsive = false
            }
        } else if (now - pingOutstandingSince > UNRESPONSIVE_AFTER_MS) {
            reportUnresponsive(((now - pingOutstandingSince) / 1000).toInt())
        }
        stores.storage.getUsageForOrigin(pkg.origin) { usage ->
            if (!destroyed && usage != null && usage > storageQuotaBytes) {
                listener.onStorageOverQuota(usage, storageQuotaBytes)
            }
        }
        main.postDelayed(::watch, WATCH_INTERVAL_MS)
    }

    // At most once per silent episode.
    private fun reportUnresponsive(silentForSeconds: Int) {
        if (!destroyed && !reportedUnresponsive) {
            reportedUnresponsive = true
            listener.onRendererUnresponsive(silentForSeconds)
        }
    }

    private fun isPackageUrl(url: String?): Boolean {
        val parts = UrlParts.parse(url ?: return false) ?: return false
        return parts.scheme == "https" && parts.host == pkg.host &&
                (parts.port == -1 || parts.port == 443)
    }

    private inner class Chrome : WebChromeClient() {
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            ShellLog.refusal(
                "new-window-blocked", "refused a new window",
                mapOf("dialog" to isDialog, "gesture" to isUserGesture, "package" to pkg.id),
            )
            return false
        }

        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams?,
        ): Boolean {
            ShellLog.refusal("file-chooser-blocked", "refused a file chooser", mapOf("package" to pkg.id))
            callback.onReceiveValue(null)
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            ShellLog.refusal(
                "permission-denied", "refused a device permission",
                mapOf(
                    "resources" to request.resources.toList(),
                    "origin" to request.origin.toString(),
                    "package" to pkg.id,
                ),
            )
            request.deny()
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
            ShellLog.refusal(
                "permission-denied", "refused geolocation",
                mapOf("origin" to origin, "package" to pkg.id),
            )
            callback.invoke(origin, false, false)
        }

        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean =
            suppress("alert", result)

        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean =
            suppress("confirm", result)

        override fun onJsPrompt(
            view: WebView,
            url: String?,
            message: String?,
            defaultValue: String?,
            result: JsPromptResult,
        ): Boolean = suppress("prompt", result)

        // A page may always leave: the dialog is confirmed unseen.
        override fun onJsBeforeUnload(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            ShellLog.refusal(
                "js-dialog-suppressed", "suppressed a beforeunload dialog",
                mapOf("package" to pkg.id),
            )
            result.confirm()
            return true
        }

        private fun suppress(kind: String, result: JsResult): Boolean {
            ShellLog.refusal(
                "js-dialog-suppressed", "suppressed a script $kind dialog",
                mapOf("dialog" to kind, "package" to pkg.id),
            )
            result.cancel()
            return true
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            ShellLog.refusal("fullscreen-denied", "refused fullscreen", mapOf("package" to pkg.id))
            callback?.onCustomViewHidden()
        }

        // The console goes to the Shell's log; an uncaught error is reported
        // to the listener as well.
        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
            val level = when (message.messageLevel()) {
                ConsoleMessage.MessageLevel.ERROR -> ShellLog.Level.ERROR
                ConsoleMessage.MessageLevel.WARNING -> ShellLog.Level.WARN
                else -> ShellLog.Level.INFO
            }
            if (message.message().startsWith("Error with Permissions-Policy header: Unrecognized feature")) {
                return true
            }
            ShellLog.log(
                level, "console", "console", message.message().take(1000),
                mapOf("source" to message.sourceId()?.take(300), "line" to message.lineNumber()),
            )
            if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR &&
                message.message().startsWith("Uncaught")
            ) {
                listener.onScriptError(message.message(), message.sourceId(), message.lineNumber())
            }
            return true
        }
    }

    private inner class KioskWebView(context: Context, private val stage: TurnedLayout?) : WebView(context) {
        // Whether a Package document has finished loading.
        var loaded = false
        private var reassertWaiting = false

        private var reasserted = 0L
        private val refusals = Picture.Refusals()
        val refused: Long get() = refusals.total

        // No selection menu is ever started.
        override fun startActionMode(callback: ActionMode.Callback?): ActionMode? = refuseActionMode()
        override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? = refuseActionMode()
        override fun startActionModeForChild(originalView: View?, callback: ActionMode.Callback?): ActionMode? =
            refuseActionMode()
        override fun startActionModeForChild(originalView: View?, callback: ActionMode.Callback?, type: Int): ActionMode? =
            refuseActionMode()

        private fun refuseActionMode(): ActionMode? {
            ShellLog.refusal(
                "selection-blocked", "refused a text selection menu",
                mapOf("package" to pkg.id),
            )
            return null
        }

        // On a turned screen the location is given in the stage's terms.
        override fun getLocationInWindow(outLocation: IntArray) {
            super.getLocationInWindow(outLocation)
            stage?.locationInStage(outLocation)
        }

        // Holding the picture, the view is never scrolled past its origin:
        // a scroll that would move it is recorded and given no range.
        override fun overScrollBy(
            deltaX: Int,
            deltaY: Int,
            scrollX: Int,
            scrollY: Int,
            scrollRangeX: Int,
            scrollRangeY: Int,
            maxOverScrollX: Int,
            maxOverScrollY: Int,
            isTouchEvent: Boolean,
        ): Boolean {
            if (!holdPicture) {
                return super.overScrollBy(
                    deltaX, deltaY, scrollX, scrollY,
                    scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent,
                )
            }
            val wanted = (scrollX + deltaX).coerceIn(0, max(0, scrollRangeX)) to
                    (scrollY + deltaY).coerceIn(0, max(0, scrollRangeY))
            if (wanted.first != 0 || wanted.second != 0) {
                held("scroll", mapOf("x" to wanted.first, "y" to wanted.second, "rangeX" to scrollRangeX, "rangeY" to scrollRangeY, "touch" to isTouchEvent))
            }
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, 0, 0, 0, 0, isTouchEvent)
        }

        override fun scrollTo(x: Int, y: Int) {
            if (!holdPicture) {
                super.scrollTo(x, y)
                return
            }
            if (x != 0 || y != 0) held("view", mapOf("x" to x, "y" to y))
            super.scrollTo(0, 0)
        }

        // Whatever moved the view anyway is put back to the origin.
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            if (holdPicture && (l != 0 || t != 0)) {
                held("offset", mapOf("x" to l, "y" to t))
                super.scrollTo(0, 0)
            }
        }

        // Holding the picture, the page is told there is no keyboard; the
        // insets are handed back unchanged.
        override fun dispatchApplyWindowInsets(insets: WindowInsets): WindowInsets {
            if (!holdPicture) return super.dispatchApplyWindowInsets(insets)
            super.dispatchApplyWindowInsets(
                WindowInsets.Builder(insets)
                    .setInsets(WindowInsets.Type.ime(), Insets.NONE)
                    .setVisible(WindowInsets.Type.ime(), false)
                    .build(),
            )
            return insets
        }

        // A scale the viewport did not want is recorded and the viewport
        // reasserted, at most once every 250 ms.
        fun scaleChanged(newScale: Float) {
            if (!holdPicture || destroyed || !loaded) return
            val wanted = viewport.scaleIn(width) ?: return
            if (Picture.scaleHolds(newScale, wanted)) return
            held("scale", mapOf("scale" to newScale, "wanted" to wanted))
            if (reassertWaiting) return
            val wait = reasserted + Picture.REASSERT_EVERY_MS - SystemClock.elapsedRealtime()
            if (wait <= 0) reassert() else {
                reassertWaiting = true
                main.postDelayed(::reassert, wait)
            }
        }

        private fun reassert() {
            reassertWaiting = false
            if (destroyed) return
            reasserted = SystemClock.elapsedRealtime()
            viewport.reassert(this)
        }

        fun reading(): Picture.Reading {
            return Picture.Reading(
                scrollX, scrollY,
                max(0, computeHorizontalScrollRange() - computeHorizontalScrollExtent()),
                max(0, computeVerticalScrollRange() - computeVerticalScrollExtent()),
                scale,
            )
        }

        override fun performLongClick(): Boolean = true
        override fun showContextMenu(): Boolean = false
        override fun showContextMenu(x: Float, y: Float): Boolean = false

        // Counted, and recorded when the counter lets it through.
        private fun held(what: String, data: Map<String, Any>) {
            val since = refusals.count(SystemClock.elapsedRealtime()) ?: return
            ShellLog.refusal(
                "picture-held", "kept the Presentation's picture where it is ($what)",
                data + mapOf("what" to what, "refusedSince" to since, "package" to pkg.id),
            )
        }
    }

    private inner class Client : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            responder.respond(request)

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if (isPackageUrl(url)) return false
            val scheme = request.url.scheme?.lowercase().orEmpty()
            val cause = if (scheme == "https" || scheme == "http") "navigation-blocked" else "scheme-blocked"
            ShellLog.refusal(
                cause, "refused navigation to ${url.take(300)}",
                mapOf(
                    "url" to url.take(1000), "scheme" to scheme,
                    "mainFrame" to request.isForMainFrame, "gesture" to request.hasGesture(),
                    "redirect" to request.isRedirect, "package" to pkg.id,
                ),
            )
            return true
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // A main frame that left the Package origin anyway is stopped,
            // recorded and reported.
            if (url != null && !isPackageUrl(url)) {
                ShellLog.refusal(
                    "navigation-blocked", "main frame left the Package origin",
                    mapOf("url" to url.take(1000), "package" to pkg.id),
                )
                view.stopLoading()
                main.post { if (!destroyed) listener.onLeftPackageOrigin(url) }
                return
            }
            // A new document: what belonged to the last one is dropped.
            if (url != null) {
                eventProxy = null
                webView.loaded = false
                bridge.documentStarted()
                responder.proxyBodies.clear()
                listener.onDocumentStarted(url)
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            if (url == null || !isPackageUrl(url)) return
            viewport.onPageFinished(view)
            webView.loaded = true
            listener.onPageLoaded(url)
        }

        override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) =
            webView.scaleChanged(newScale)

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame && isPackageUrl(request.url.toString())) {
                listener.onLoadFailed(request.url.toString(), "${error.errorCode} ${error.description}")
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The variant decides whether a test certificate is trusted.
            if (VariantHooks.acceptTlsError(handler, error, testTrustCertificateSha256)) return
            handler.cancel()
            ShellLog.refusal(
                "tls-error", "refused a connection with a certificate error",
                mapOf("url" to error.url.take(500), "error" to error.primaryError, "package" to pkg.id),
            )
        }

        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?) {
            handler.cancel()
            ShellLog.refusal("permission-denied", "refused an HTTP authentication prompt", mapOf("host" to host, "package" to pkg.id))
        }

        override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
            request.cancel()
            ShellLog.refusal("permission-denied", "refused a client certificate request", mapOf("host" to request.host, "package" to pkg.id))
        }

        override fun onSafeBrowsingHit(view: WebView, request: WebResourceRequest, threatType: Int, callback: SafeBrowsingResponse) {
            callback.backToSafety(false)
        }

        override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) {
            dontResend.sendToTarget()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            val crashed = detail.didCrash()
            // A cut's own termination is not reported.
            if (!cutting) main.post { listener.onRendererGone(crashed) }
            // Handled on every path, so the app is not killed with the renderer.
            return true
        }
    }

    companion object {
        const val BRIDGE_NAME = "__usherBridge"
        // How long a Media Integrity look waits for the page.
        private const val LOOK_MS = 3000L
        private const val REMOVE_PEER_CONNECTIONS =
            "(function(){var n=['RTCPeerConnection','webkitRTCPeerConnection','RTCDataChannel','RTCSessionDescription','RTCIceCandidate','RTCRtpSender','RTCRtpReceiver'];for(var i=0;i<n.length;i++){try{Object.defineProperty(window,n[i],{value:undefined,writable:false,configurable:false})}catch(e){}}})();"
        // A ping unanswered this long reports the renderer as unresponsive.
        private const val UNRESPONSIVE_AFTER_MS = 15_000L
        private const val WATCH_INTERVAL_MS = 5_000L
        // The channels the page guard holds.
        private val GUARDED = listOf(
            PageGuard.Channel(BRIDGE_NAME, readOnMainThread = true),
            PageGuard.Channel(CollectorRules.CHANNEL, readOnMainThread = false),
            PageGuard.Channel(ProxyBodies.CHANNEL, readOnMainThread = false),
        )

        // What the last answered look saw.
        @Volatile
        var mediaIntegritySeen: MediaIntegrityRule.Seen = MediaIntegrityRule.Seen.UNKNOWN
            private set

        // Whether a look ended without an answer.
        @Volatile
        var mediaIntegrityLookUnanswered = false
            private set

        private fun auditItem(name: String, present: Boolean, value: Any): WebRuntime.AuditItem =
            WebRuntime.AuditItem(name, present, value.toString())
    }
}
