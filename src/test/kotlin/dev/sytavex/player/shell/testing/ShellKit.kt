/*
 * Holds the helpers shared by the shell tests on Robolectric: the application object, and installs
 * of other packages made with or without the Shell's signature. It also provides a wait loop that
 * gives background threads real time, and view-tree searches used to read what a screen shows.
 */
package dev.sytavex.player.shell.testing

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dev.sytavex.player.shell.ShellApplication
import dev.sytavex.player.stubs.agent.AgentStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests share: the app as Robolectric made it, the other apps, and waiting for the Shell. */
object ShellKit {
    val SIGNATURE = Signature("5079a1")

    val app: ShellApplication get() = RuntimeEnvironment.getApplication() as ShellApplication

    /** Signs the Shell itself, so other packages can be signed like it or not. */
    fun signShell() {
        // Writes SIGNATURE into the package manager's record of the Shell.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(SIGNATURE)
    }

    /** Installs [name], signed like the Shell when [signed], with a launcher activity when [launcher]. */
    fun install(name: String, signed: Boolean = true, launcher: Boolean = false, uid: Int = 10_077) {
        // The Shell is signed first, so a signed package matches it and an unsigned one differs.
        signShell()
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = name
            signatures = arrayOf(if (signed) SIGNATURE else Signature("0bad"))
            applicationInfo = ApplicationInfo().apply { packageName = name; this.uid = uid }
        })
        // Maps the uid to the package so lookups by uid find it.
        pm.setPackagesForUid(uid, name)
        if (launcher) AgentStandIn.launcher(name)
    }

    /** Runs the main looper, with real time for the Shell's own threads, until [done] or [ms] pass. */
    fun settle(ms: Long = 5_000, done: () -> Boolean): Boolean {
        // Each round idles the looper, then sleeps 20 ms so other threads can move. After the time
        // runs out, done is asked once more and its answer returned.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** The first visible [T] under [view]. */
    inline fun <reified T : View> find(view: View): T? = find(view, T::class.java)

    fun <T : View> find(view: View, type: Class<T>): T? = when {
        // Depth-first, with the view itself before its children in order; a view that is not
        // VISIBLE hides its whole subtree.
        view.visibility != View.VISIBLE -> null
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** The texts of the visible text views under [view], in order. */
    fun texts(view: View): List<String> = when {
        // A hidden view adds nothing from its subtree; a Button is a TextView, so button labels
        // appear in the list too.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
