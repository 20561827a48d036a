/*
 * Checks an IPC caller in two steps and reports the outcome as a Verdict instead of throwing.
 * verifyCaller requires the uid to own the expected package and requires that package to share
 * this app's signature, while isAllowed tests a message code against the set it is given.
 */
package dev.sytavex.player.shared

import android.content.Context
import android.content.pm.PackageManager

/** Checks who sends a message and whether its code may be sent at all. */
object IpcGuard {
    sealed class Verdict {
        object Trusted : Verdict()
        data class Refused(val reason: String) : Verdict()
    }

    /** Trusted when [uid] holds [expectedPackage] and that package is signed like this app. */
    fun verifyCaller(context: Context, uid: Int, expectedPackage: String): Verdict {
        // A negative uid means there is no caller, so the check stops here before PackageManager
        // is asked.
        if (uid < 0) return Verdict.Refused("no-calling-uid")
        val pm = context.packageManager
        val packages = pm.getPackagesForUid(uid) ?: return Verdict.Refused("unknown-uid")
        if (expectedPackage !in packages) return Verdict.Refused("not-$expectedPackage")
        // checkSignatures compares packages, not the uid, so only the membership check above ties
        // the uid to the signed package.
        if (pm.checkSignatures(context.packageName, expectedPackage) != PackageManager.SIGNATURE_MATCH) {
            return Verdict.Refused("not-signed-like-this-app")
        }
        return Verdict.Trusted
    }

    fun isAllowed(what: Int, allowlist: Set<Int>): Boolean = what in allowlist
}
