package dev.sytavex.player.shell.runtime

/**
 * Whether a Package loads on a Web Runtime, given whether the Runtime's setting turns the Media
 * Integrity web API off and whether a page saw the interface.
 *
 * - a setting that reads back as disabled loads;
 * - a setting that does not read back as disabled does not load;
 * - no setting and an absent interface loads;
 * - no setting and a present interface does not load;
 * - no setting and a probe that could not tell does not load.
 *
 * Pure: no WebView, no Context. The UI reads it; it does not decide it.
 */
object MediaIntegrityRule {
    /** Whether a Web Runtime was given a way to disable the Media Integrity web API. */
    enum class Setting(val word: String) {
        DISABLED("disabled"),
        NOT_DISABLED("not disabled"),
        UNSUPPORTED("no such setting"),
    }

    /** What the probe said about whether the interface is there. */
    enum class Seen(val word: String) {
        ABSENT("absent"),
        PRESENT("present"),
        UNKNOWN("unknown"),
    }

    /** The loads-or-not answer, with the sentence shown under that answer. */
    data class Verdict(val loads: Boolean, val says: String)

    /**
     * The DOM probe. It evaluates to a single string: `present` when the `android.webview` member,
     * its token provider or the Media Integrity globals are there, `absent` otherwise, and
     * `unknown` when the probe throws. The `android.webview` member is read behind its own
     * `typeof` guard.
     */
    const val PROBE =
        "(function(){try{" +
            "var a=(typeof android==='object'||typeof android==='function')&&android!==null?android:null;" +
            "var w=a&&(typeof a.webview==='object'||typeof a.webview==='function')?a.webview:null;" +
            "var f=!!(w&&typeof w.getExperimentalMediaIntegrityTokenProvider==='function');" +
            "var c=typeof MediaIntegrityTokenProvider!=='undefined'||typeof MediaIntegrityError!=='undefined';" +
            "return w||f||c?'present':'absent'" +
            "}catch(e){return 'unknown'}})()"

    /**
     * Reduces a probe answer to a [Seen]. Anything other than a clean `present` or `absent`,
     * including no answer at all, is `unknown`.
     */
    fun seen(evaluated: String?) = when (evaluated?.trim()?.trim(' ', '"')) {
        "present" -> Seen.PRESENT
        "absent" -> Seen.ABSENT
        else -> Seen.UNKNOWN
    }

    /** The verdict for the [setting] read back and what the probe [seen]. */
    fun decide(setting: Setting, seen: Seen): Verdict = when (setting) {
        Setting.DISABLED -> Verdict(true, "disabled by the Web Runtime's setting; the interface is ${seen.word}")
        Setting.NOT_DISABLED -> Verdict(false, "the Web Runtime's setting did not read back as disabled")
        Setting.UNSUPPORTED -> when (seen) {
            Seen.ABSENT -> Verdict(true, "this Web Runtime has no such interface, and no setting for it")
            Seen.PRESENT -> Verdict(false, "the interface is present and this Web Runtime has no setting that turns it off")
            Seen.UNKNOWN -> Verdict(false, "this Web Runtime has no setting for the interface and did not say whether it is present")
        }
    }

    /** True when there is no setting and the probe could not tell whether the interface is there. */
    fun needsLook(setting: Setting, seen: Seen) =
        setting == Setting.UNSUPPORTED && seen == Seen.UNKNOWN

    /** The finding's item name in the audit. */
    const val AUDIT_ITEM = "mediaIntegrityApi"
}
