package dev.sytavex.player.shell.display

import kotlin.math.abs

/**
 * Decisions about holding the WebView's scroll position and zoom, kept free
 * of the WebView so they can be made in any thread and tested without one.
 */
object Picture {

    /** Relative tolerance for a scale to count as the wanted one. */
    const val SCALE_TOLERANCE = 0.01

    /** Tolerance in CSS pixels. */
    const val CSS_TOLERANCE = 1.0

    /** Minimum interval between logged refusal counts. */
    const val LOG_EVERY_MS = 1_000L

    /** Interval for reasserting the viewport. */
    const val REASSERT_EVERY_MS = 250L

    /**
     * Keeps the top-level window scrolled to the origin: every scroll event
     * jumps it back to (0, 0).  The built-ins it needs are captured up front,
     * so later changes to them by the page do not affect it.
     */
    const val HOLD_SCRIPT = "(function(){" +
        "'use strict';\n" +
        // Only the top-level window is held.
        "var W=window;" +
        "if(W.top!==W)return;\n" +
        "var apply=Reflect.apply,own=Object.getOwnPropertyDescriptor,proto=Object.getPrototypeOf," +
        "to=W.scrollTo,add=W.addEventListener;\n" +
        "function getter(n){for(var o=W;o;o=proto(o)){var d=own(o,n);if(d)return d.get}}\n" +
        "var x=getter('scrollX'),y=getter('scrollY');\n" +
        "if(typeof to!=='function'||typeof add!=='function'||typeof x!=='function'||typeof y!=='function')return;\n" +
        // 'instant' so the correction is never animated.
        "var at={left:0,top:0,behavior:'instant'};\n" +
        "function hold(){" +
        "try{if(apply(x,W,[])!==0||apply(y,W,[])!==0)apply(to,W,[at])}catch(e){}" +
        "}\n" +
        // Listen in the capture phase.
        "apply(add,W,['scroll',hold,true]);\n" +
        "})();"

    /** Whether a scale is within [SCALE_TOLERANCE] of the wanted one, relative to it. */
    fun scaleHolds(scale: Float, wanted: Float): Boolean =
        wanted > 0f && abs(scale / wanted - 1f) < SCALE_TOLERANCE

    /** One observation of the view's scroll position, scroll range and scale. */
    data class Reading(
        val scrollX: Int,
        val scrollY: Int,
        val rangeX: Int,
        val rangeY: Int,
        val scale: Float,
    ) {
        /** Whether the view sits at the origin. */
        val atRest: Boolean get() = scrollX == 0 && scrollY == 0
    }

    /** What a measurement calls for. */
    enum class Told { NOTHING, FAULT, WARNING }

    /**
     * Remembers which slots have already raised a fault, at most
     * [MAX_SLOTS] of them, forgetting the oldest first.
     */
    class Mismatches {
        /**
         * Insertion order makes first() the slot raised longest ago. A repeat never moves a slot
         * back.
         */
        private val raisedFor = LinkedHashSet<String>()

        /**
         * [Told.NOTHING] when the measurement is right, [Told.FAULT] the first
         * time a slot is wrong, [Told.WARNING] when it is wrong again.
         */
        @Synchronized
        fun measured(slot: String, wrong: Boolean): Told {
            // A right measurement leaves the remembered slots untouched.
            if (!wrong) return Told.NOTHING
            // add() is false for a slot already held, so a repeat only warns and keeps its place.
            if (!raisedFor.add(slot)) return Told.WARNING
            // Trimmed after adding, so the 33rd distinct slot evicts the oldest one, which would
            // then raise a fault again.
            while (raisedFor.size > MAX_SLOTS) raisedFor.remove(raisedFor.first())
            return Told.FAULT
        }

        /** Forgets every slot. */
        @Synchronized
        fun settingsChanged() {
            // Every slot may raise one fault again under the new settings.
            raisedFor.clear()
        }
        companion object { const val MAX_SLOTS = 32 }
    }

    /** Counts refusals and limits how often a count is logged. */
    class Refusals {
        /** Every refusal counted. */
        var total = 0L; private set

        /** Refusals since the last logged count. */
        private var sinceLogged = 0
        /**
         * Zero means nothing has been logged yet, so the first refusal is always reported.
         */
        private var lastLogged = 0L

        /**
         * The number of refusals since the last logged count when a log line
         * is due (at most once per [LOG_EVERY_MS]), otherwise `null`.
         */
        fun count(now: Long): Int? {
            // Counted whether or not this call logs.
            total++
            sinceLogged++
            if (lastLogged != 0L && now - lastLogged < LOG_EVERY_MS) return null
            lastLogged = now
            // Example: refusals at 5000, 5400, 5800 and 6000 return 1, null, null and 3. The
            // interval runs from the last logged time.
            return sinceLogged.also { sinceLogged = 0 }
        }
    }
}
