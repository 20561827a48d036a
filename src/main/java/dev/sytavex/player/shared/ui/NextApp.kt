/*
 * Finds another installed app's launch intent and starts it, reporting the outcome as a Boolean
 * and never as a thrown exception.
 */
package dev.sytavex.player.shared.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

/** Another app of the Player that a panel's action may open. */
object NextApp {
    /** Whether [packageName] is installed with something to open. */
    fun present(context: Context, packageName: String): Boolean =
        context.packageManager.getLaunchIntentForPackage(packageName) != null

    /** Opens [packageName] by its launch intent; false when it cannot be opened. */
    fun open(context: Context, packageName: String): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws. An Activity context starts the activity in
        // its own task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing activity and a denied launch both return false, so callers need to check only
        // the result.
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
}
