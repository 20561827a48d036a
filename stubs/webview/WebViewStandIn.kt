/*
 * Stand-in for the Android System WebView under Robolectric: its provider (the framework's
 * WebViewFactoryProvider and the support library's glue that androidx.webkit reads) and a plain
 * renderer. It is no web engine and runs no script: it offers the support-library features the
 * Shell requires, records the message listeners and document-start scripts it is given, loads a
 * URL by asking the view's WebViewClient for it, delivers a page's message to a listener and keeps
 * what the Shell posts back, keeps the proxy override it is given, and reports a renderer's death.
 */
package dev.sytavex.player.stubs.webview

import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.IdentityHashMap
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.chromium.support_lib_boundary.util.Features
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/**
 * install swaps in a dynamic proxy as the framework's provider. Like every handler here, that
 * proxy falls back to default for any method it does not name, giving false, zero or null. Each
 * WebView gets a Page the first time page sees it, and its listeners, scripts, documents and
 * posted replies build up on that Page for load and deliver to act on.
 */
object WebViewStandIn {
    const val PACKAGE = "com.android.webview"
    const val VERSION = "131.0.6778.39"

    /** The support-library features this WebView offers. */
    private val FEATURES = arrayOf(
        Features.WEB_MESSAGE_LISTENER, Features.DOCUMENT_START_SCRIPT,
        Features.ATTRIBUTION_BEHAVIOR, Features.WEBVIEW_MEDIA_INTEGRITY_API_STATUS, Features.PROXY_OVERRIDE,
    )

    class Listener(val origins: List<String>, val handler: InvocationHandler)

    /** A document the renderer loaded: its URL and what the view's client answered for it. */
    class Document(val url: String, val status: Int?, val mimeType: String?, val body: String?)

    /** What one WebView was given and did. */
    class Page(val view: WebView) {
        val listeners = LinkedHashMap<String, Listener>()
        val scripts = ArrayList<Pair<String, List<String>>>()
        val documents = ArrayList<Document>()
        /** Messages the Shell posted back to the page, on any reply proxy. */
        val posted = ArrayList<String>()
    }

    private val pages = LinkedHashMap<WebView, Page>()

    var serviceWorkerClient: ServiceWorkerClient? = null
        private set

    /** The proxy rules (scheme filter and proxy) and the bypass rules of the override in force. */
    @Volatile var proxyOverride: Pair<List<List<String>>, List<String>>? = null
        private set

    @Synchronized
    fun page(view: WebView): Page = pages.getOrPut(view) { Page(view) }

    /** The page of the WebView created last. */
    @Synchronized
    fun latest(): Page? = pages.values.lastOrNull()

    /** Puts this WebView in place of the system's; call it in each test before the Shell starts. */
    fun install() {
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, m, _ ->
            when (m.name) {
                "getServiceWorkerController" -> serviceWorkers
                "getWebViewClassLoader" -> WebViewStandIn::class.java.classLoader
                else -> default(m)
            }
        } as WebViewFactoryProvider
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
        ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", provider)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = PACKAGE; versionName = VERSION })
    }

    /** Loads [url] as a renderer would: the document comes from the view's client, and the page starts and finishes. */
    fun load(view: WebView, url: String) {
        // The document is asked for after onPageStarted, while a real WebView starts the page only
        // once the response arrives. When the client returns null, the body stays null, where a
        // real WebView would fetch the page from the network.
        Handler(Looper.getMainLooper()).post {
            val client = shadowOf(view).webViewClient
            client.onPageStarted(view, url, null)
            val response = client.shouldInterceptRequest(view, request(url))
            page(view).documents += Document(url, response?.statusCode, response?.mimeType,
                response?.data?.use { it.readBytes().decodeToString() })
            client.onPageFinished(view, url)
        }
    }

    /** Delivers [message] from the page at [origin] to the listener [channel]; false when none takes it. */
    fun deliver(view: WebView, channel: String, message: String, origin: String, mainFrame: Boolean = true): Boolean {
        val listener = page(view).listeners[channel] ?: return false
        // Only an exact origin or * matches, unlike a real listener, whose rules also accept a
        // subdomain wildcard.
        if (listener.origins.none { it == "*" || it == origin }) return false
        val data = InvocationHandler { _, m, _ ->
            when (m.name) {
                "getData" -> message
                "getPorts" -> arrayOf<InvocationHandler>()
                "getSupportedFeatures" -> arrayOf<String>()
                else -> default(m)
            }
        }
        var peer: Any? = null
        val reply = InvocationHandler { _, m, args ->
            when (m.name) {
                "postMessage" -> synchronized(this) { page(view).posted += args[0] as String }
                "getOrCreatePeer" -> peer ?: (args[0] as Callable<*>).call().also { peer = it }
                else -> default(m)
            }
        }
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, listener.handler)!!
            .onPostMessage(view, data, Uri.parse(origin), mainFrame, reply)
        return true
    }

    /** The renderer of [view] goes away, crashed or killed. */
    fun rendererGone(view: WebView, crashed: Boolean): Boolean =
        shadowOf(view).webViewClient.onRenderProcessGone(view, object : RenderProcessGoneDetail() {
            override fun didCrash() = crashed
            // The exit priority is always RENDERER_PRIORITY_BOUND. When the client returns false,
            // that value is simply returned, where a real WebView would then kill the app's
            // process.
            override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_BOUND
        })

    /** The glue factory that androidx.webkit asks for through the WebView's class loader. */
    internal val factory = InvocationHandler { _, m, args ->
        when (m.name) {
            "getSupportedFeatures" -> FEATURES
            "createWebView" -> webView(args[0] as WebView)
            "getWebkitToCompatConverter" -> converter
            "getProxyController" -> proxyController
            "getStatics" -> InvocationHandler { _, sm, _ -> default(sm) }
            else -> default(m)
        }
    }

    private fun webView(view: WebView) = InvocationHandler { _, m, args ->
        val page = page(view)
        when (m.name) {
            "addWebMessageListener" ->
                page.listeners[args[0] as String] = Listener((args[1] as Array<*>).map { it as String }, args[2] as InvocationHandler)
            "removeWebMessageListener" -> page.listeners.remove(args[0] as String)
            "addDocumentStartJavaScript" -> {
                val entry = (args[0] as String) to (args[1] as Array<*>).map { it as String }
                page.scripts += entry
                InvocationHandler { _, sm, _ -> if (sm.name == "remove") page.scripts.remove(entry); null }
            }
            "getWebViewClient" -> shadowOf(view).webViewClient
            else -> default(m)
        }
    }

    /** Keeps the override it is given and calls its listener back on the given executor. */
    private val proxyController = InvocationHandler { _, m, args ->
        if (m.name != "setProxyOverride") return@InvocationHandler default(m)
        // clearProxyOverride falls through to default and leaves proxyOverride as it was, where
        // the real controller drops the override. The listener runs at once on the given executor.
        proxyOverride = (args[0] as Array<*>).map { (it as Array<*>).map { part -> part as String } } to
            (args[1] as Array<*>).map { it as String }
        (args[3] as Executor).execute(args[2] as Runnable)
    }

    private val settings = IdentityHashMap<WebSettings, IntArray>()

    private val converter = InvocationHandler { _, m, args ->
        if (m.name != "convertSettings") return@InvocationHandler default(m)
        // Attribution behaviour and Media Integrity status, at the engine's defaults.
        val values = synchronized(settings) { settings.getOrPut(args[0] as WebSettings) { intArrayOf(1, 2) } }
        InvocationHandler { _, sm, sargs ->
            when (sm.name) {
                "setAttributionBehavior" -> values[0] = sargs[0] as Int
                "getAttributionBehavior" -> values[0]
                "setWebViewMediaIntegrityApiStatus" -> values[1] = sargs[0] as Int
                "getWebViewMediaIntegrityApiDefaultStatus" -> values[1]
                "getWebViewMediaIntegrityApiOverrideRules" -> emptyMap<String, Int>()
                else -> default(sm)
            }
        }
    }

    private val serviceWorkers = object : ServiceWorkerController() {
        private val workerSettings = object : ServiceWorkerWebSettings() {
            private var cache = WebSettings.LOAD_DEFAULT
            private var content = true
            private var file = true
            private var block = false
            override fun setCacheMode(mode: Int) { cache = mode }
            override fun getCacheMode() = cache
            override fun setAllowContentAccess(allow: Boolean) { content = allow }
            override fun getAllowContentAccess() = content
            override fun setAllowFileAccess(allow: Boolean) { file = allow }
            override fun getAllowFileAccess() = file
            override fun setBlockNetworkLoads(flag: Boolean) { block = flag }
            override fun getBlockNetworkLoads() = block
        }
        override fun getServiceWorkerWebSettings() = workerSettings
        override fun setServiceWorkerClient(client: ServiceWorkerClient?) { serviceWorkerClient = client }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun default(m: Method): Any? = when (m.returnType) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        else -> null
    }
}
