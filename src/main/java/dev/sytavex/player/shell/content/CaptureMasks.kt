package dev.sytavex.player.shell.content

import dev.sytavex.player.shell.capture.CaptureControl
import dev.sytavex.player.shell.json.SafeJson
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * The set of mask selectors a package has declared.
 *
 * A package hands the host CSS selectors — never rectangles. The host measures the matching
 * elements, together with the fixed [FIELDS] floor, in the live page and turns their bounds into
 * mask rectangles.
 */
class CaptureMasks {
    /**
     * Insertion order is kept, so FIELDS and then the selectors are measured in the order they
     * were declared.
     */
    private val selectors = LinkedHashSet<String>()

    val isEmpty: Boolean get() = selectors.isEmpty()

    /** Returns false when full, so the caller can answer in the bridge's vocabulary. */
    fun add(selector: String): Boolean {
        // A selector that is already present still counts as accepted when the set is full, so
        // re-adding it never fails.
        if (selector in selectors) return true
        if (selectors.size >= MAX_SELECTORS) return false
        selectors += selector
        return true
    }

    fun list(): List<String> = selectors.toList()

    fun clear() {
        selectors.clear()
    }

    /**
     * The JS that measures the masks. It only MEASURES — never returns pixels.
     *
     * Each selector rides a JSON-escaped string literal and is applied in its own
     * `querySelectorAll` with a quiet continue on a syntax error, so one bad selector drops only
     * itself. Past 64 visible rects the overflow flag is set; an answer longer than
     * [MAX_ANSWER_CHARS] is replaced by an empty string.
     */
    fun script(): String {
        // FIELDS always goes first. Each entry becomes a quoted, escaped JSON string literal, so a
        // quote inside a selector stays part of that string.
        val parts = (listOf(FIELDS) + selectors).joinToString(",") { JsonPrimitive(it).toString() }
        return "(function(){var s=[$parts],r=[],o=0,W=window.innerWidth,H=window.innerHeight;" +
            "for(var i=0;i<s.length&&!o;i++){var n;try{n=document.querySelectorAll(s[i])}catch(e){continue}" +
            "for(var j=0;j<n.length&&!o;j++){var b=n[j].getBoundingClientRect();" +
            "if(b.width>0&&b.height>0&&b.right>0&&b.bottom>0&&b.left<W&&b.top<H){" +
            "if(r.length<${CaptureControl.MAX_MASKS})r.push([b.left,b.top,b.right,b.bottom]);else o=1}}}" +
            "var a=JSON.stringify({w:W,r:r,o:o});" +
            "return typeof a===\"string\"&&a.length<=$MAX_ANSWER_CHARS?a:\"\"})()"
    }

    companion object {
        /** The fixed field floor, always measured ahead of the declared selectors. */
        const val FIELDS =
            "input:not([type=button]):not([type=submit]):not([type=reset])" +
                ":not([type=checkbox]):not([type=radio]):not([type=range]):not([type=color])" +
                ":not([type=file]):not([type=image]):not([type=hidden])," +
                "textarea,[contenteditable]:not([contenteditable=false i])"

        const val MAX_SELECTORS = 16

        /** The longest answer [script] hands back; a longer one becomes an empty string. */
        const val MAX_ANSWER_CHARS = 16_384

        /** Bounds the EVALUATED string before anything parses it. */
        const val MAX_EVALUATED_CHARS = 98_306

        /**
         * Turn the evaluated answer into mask rectangles in window pixels, or null.
         *
         * [evaluated] is ONE JSON value: a string that carries the JSON answer, so the payload is
         * parsed twice. Any malformed answer yields null; an answer that reports overflow yields a
         * single rectangle covering the whole window.
         *
         * [windowWidthPx] converts the CSS-pixel rects with the width ratio; flooring the start and
         * ceiling the end means a mask can only come out wider than the measured element.
         */
        fun rects(evaluated: String?, windowWidthPx: Int, windowHeightPx: Int): List<CaptureControl.Rect>? {
            // Returns null when there is no answer or when a window dimension is zero or negative.
            if (evaluated == null || windowWidthPx <= 0 || windowHeightPx <= 0) return null
            // Before ANY parse.
            if (evaluated.length > MAX_EVALUATED_CHARS) return null

            // The first parse unwraps the string the evaluator hands back. The second parse reads
            // the JSON answer inside it.
            val payload =
                ((SafeJson.parse(evaluated, 4)
                    as? SafeJson.Result.Ok)?.element as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.content ?: return null

            val answer =
                (SafeJson.parse(payload, 4)
                    as? SafeJson.Result.Ok)?.element as? JsonObject ?: return null
            // The width is a divisor below, so it must be positive and finite.
            val cssWidth = (answer["w"] as? JsonPrimitive)?.doubleOrNull?.takeIf { it > 0 && it.isFinite() }
                ?: return null
            val rectangles = answer["r"] as? JsonArray ?: return null

            // Anything other than a non-string `0` overflow flag masks the whole window.
            val overflow = answer["o"]
            // With no `o` field at all, the answer counts as complete.
            if (overflow != null) {
                // Only an unquoted `0` counts as complete. A quoted "0", `1`, or an object all
                // mask the whole window.
                val complete = (overflow as? JsonPrimitive)?.takeIf { !it.isString }?.content == "0"
                if (!complete) return listOf(
                    CaptureControl.Rect(0, 0, windowWidthPx, windowHeightPx),
                )
            }

            // Example: a 1080 px window over 360 CSS px gives a scale of 3.0. A rect at [10.4, 5,
            // 20.1, 9] maps to left 31, top 15, right 61, bottom 27.
            val scale = windowWidthPx / cssWidth
            val result = ArrayList<CaptureControl.Rect>()
            for (element in rectangles) {
                // Caps the output at 64 rects, the same limit the script applies.
                if (result.size >= CaptureControl.MAX_MASKS) break
                val group = element as? JsonArray ?: continue
                val coordinates = group.map { (it as? JsonPrimitive)?.doubleOrNull?.takeIf { n -> n.isFinite() } }
                // Any group that isn't exactly four finite numbers is skipped.
                if (coordinates.size != 4 || coordinates.any { it == null }) continue
                val left = floor(coordinates[0]!! * scale).toInt().coerceIn(0, windowWidthPx)
                val top = floor(coordinates[1]!! * scale).toInt().coerceIn(0, windowHeightPx)
                val right = ceil(coordinates[2]!! * scale).toInt().coerceIn(0, windowWidthPx)
                val bottom = ceil(coordinates[3]!! * scale).toInt().coerceIn(0, windowHeightPx)
                // Rects left with no area after clamping are dropped.
                if (right > left && bottom > top) {
                    result.add(CaptureControl.Rect(left, top, right, bottom))
                }
            }
            return result
        }
    }
}
