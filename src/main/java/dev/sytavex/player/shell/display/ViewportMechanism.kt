package dev.sytavex.player.shell.display

import android.content.Context
import android.content.res.Configuration
import android.webkit.WebView
import dev.sytavex.player.shell.config.ShellConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * One mechanism for shaping a WebView's viewport.
 *
 * A mechanism is chosen by its name, not by an `instanceof` at the call site.
 * The default methods are neutral, so a mechanism implements only what it owns.
 */
interface ViewportMechanism {
    val name: String

    /** Forcing configured before load. */
    fun configure(webView: WebView, held: Boolean = true) { /* default: no-op */ }

    /** Forcing injected once the page loads. */
    fun onPageFinished(webView: WebView) { /* default: no-op */ }

    /** CSS px → the view's device px, for viewing zoom. Null when it has no basis. */
    fun scaleIn(viewWidthPx: Int): Float? = null

    /**
     * Overrides to layer onto the activity `Configuration`. Null for any mechanism
     * that leaves layout to WebKit.
     */
    fun activityOverride(
        base: Context,
        profile: DisplayProfile,
    ): Configuration? = null

    /** Re-assert forcing that can be reset after it landed. */
    fun reassert(webView: WebView) { /* default: no-op */ }

    /**
     * Each call builds a new instance, and only WideViewport uses the profile.
     */
    companion object {
        /**
         * Derive the mechanism from its name; any unknown name forces nothing.
         */
        fun of(name: String, profile: DisplayProfile): ViewportMechanism =
            when (name) {
                ShellConfig.MECHANISM_WIDE_VIEWPORT -> WideViewport(profile)
                ShellConfig.MECHANISM_SYSTEM_DENSITY -> SystemDensity()
                ShellConfig.MECHANISM_ACTIVITY_DENSITY -> ActivityDensity()
                else -> NoForcing()
            }

        /**
         * Reads the viewport back as the page sees it, returned as a JSON string.
         */
        const val MEASURE_SCRIPT =
            "(function(){" +
                "var v=window.visualViewport,o=screen.orientation||{};" +
                "return JSON.stringify({" +
                "innerWidth:window.innerWidth,innerHeight:window.innerHeight," +
                "devicePixelRatio:window.devicePixelRatio," +
                "visualViewportScale:v?v.scale:1," +
                "clientWidth:document.documentElement?document.documentElement.clientWidth:0," +
                "orientationType:typeof o.type==='string'?o.type:null," +
                "orientationAngle:typeof o.angle==='number'?o.angle:null," +
                "portraitMedia:matchMedia('(orientation: portrait)').matches," +
                "visualViewport:v?{width:v.width,height:v.height,offsetLeft:v.offsetLeft," +
                "offsetTop:v.offsetTop,pageLeft:v.pageLeft,pageTop:v.pageTop}:null," +
                "scrollX:window.scrollX,scrollY:window.scrollY})" +
                "})()"

        /**
         * Parse the result of [MEASURE_SCRIPT]. Null rather than failing when the page
         * yields nothing readable.
         */
        fun parseMeasurement(result: String?): ViewportMeasurement? =
            try {
                // evaluateJavascript returns the script's value JSON-encoded, so the string from
                // JSON.stringify arrives as a JSON string literal. A null result is parsed as JSON
                // null.
                val raw = Json.parseToJsonElement(result ?: "null")
                // Anything other than a JSON string, such as null or a bare number, leaves text
                // null, so the function returns null below.
                val text = (raw as? JsonPrimitive)?.takeIf { it.isString }?.content
                // The second parse decodes the inner object; anything that is not an object yields
                // null.
                val json = text?.let { Json.parseToJsonElement(it) } as? JsonObject ?: return null
                // Accepts only finite, non-string numbers, so a quoted "12" reads as absent rather
                // than as 12.
                fun JsonObject.number(key: String): Double? =
                    (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
                        ?.takeIf { it.isFinite() }
                val vv = json["visualViewport"] as? JsonObject
                // The top-level fields are cast without `as?`. A missing key fails the cast, and
                // the catch below makes the whole measurement null. A present but non-numeric
                // value falls back to its default, and orientationType is capped at 32 characters.
                ViewportMeasurement(
                    innerWidth = (json["innerWidth"] as JsonPrimitive).intOrNull ?: 0,
                    innerHeight = (json["innerHeight"] as JsonPrimitive).intOrNull ?: 0,
                    devicePixelRatio = (json["devicePixelRatio"] as JsonPrimitive).doubleOrNull ?: 0.0,
                    visualViewportScale = (json["visualViewportScale"] as JsonPrimitive).doubleOrNull ?: 1.0,
                    clientWidth = (json["clientWidth"] as JsonPrimitive).intOrNull ?: 0,
                    orientationType = (json["orientationType"] as? JsonPrimitive)
                        ?.takeIf { it.isString }?.content?.take(32),
                    orientationAngle = (json["orientationAngle"] as? JsonPrimitive)?.intOrNull,
                    portraitMedia = (json["portraitMedia"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull,
                    visual = vv?.let {
                        // A visual viewport without a finite width and height is dropped whole.
                        // Missing offsets default to 0.0.
                        val w = it.number("width")
                        val h = it.number("height")
                        if (w == null || h == null) {
                            null
                        } else {
                            ViewportMeasurement.Visual(
                                width = w,
                                height = h,
                                offsetLeft = it.number("offsetLeft") ?: 0.0,
                                offsetTop = it.number("offsetTop") ?: 0.0,
                                pageLeft = it.number("pageLeft") ?: 0.0,
                                pageTop = it.number("pageTop") ?: 0.0,
                            )
                        }
                    },
                    scrollX = json.number("scrollX") ?: 0.0,
                    scrollY = json.number("scrollY") ?: 0.0,
                )
            } catch (e: Exception) {
                // Any parse or cast failure, including malformed JSON, becomes null, so callers
                // never see an exception.
                null
            }
    }
}
