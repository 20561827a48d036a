/*
 * Presents a test package as the Shell would and gives tests handles on the result. Property and
 * init order matter here. The log position is taken first, and WebViewStandIn is installed before
 * the package. The activity starts only once the package exists, then three seconds of looper time
 * let the page load. page always names the latest WebView page, so after a reload it follows the
 * new one.
 */
package dev.sytavex.player.shell.testing

import android.os.Looper
import dev.sytavex.player.shell.ShellActivity
import dev.sytavex.player.shell.log.ShellLog
import dev.sytavex.player.shell.pkg.Durable
import dev.sytavex.player.shell.pkg.InstalledPackage
import dev.sytavex.player.shell.pkg.TestPackages
import dev.sytavex.player.shell.runtime.Fence
import dev.sytavex.player.shell.runtime.SocketFilter
import dev.sytavex.player.stubs.webview.WebViewStandIn
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A Package shown by ShellActivity on the WebView stand-in, with the filter left off for a test and no Fence required. */
class Presenting(files: Map<String, ByteArray> = TestPackages.PAGE, extra: String = "") {
    private val since = ShellLog.lastSeq()

    init {
        Durable.force = false
        WebViewStandIn.install()
    }

    val pkg: InstalledPackage = TestPackages.install(ShellKit.app.store, "lobby", files = files, extra = extra)
    val activity: ShellActivity

    init {
        SocketFilter.mustHave = false
        Fence.mustHave = false
        activity = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        idle(3)
    }

    val page: WebViewStandIn.Page get() = WebViewStandIn.latest()!!

    fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Sends [json] on the bridge as the page does and answers what the Shell posted back. */
    fun call(json: String, origin: String = pkg.origin, mainFrame: Boolean = true): String? {
        // Only answers posted after this count are considered; the last of them is returned, or
        // null if none came.
        val before = page.posted.size
        WebViewStandIn.deliver(page.view, "__usherBridge", json, origin, mainFrame)
        idle(0)
        return page.posted.drop(before).lastOrNull()
    }

    /**
     * Reads the log page by page from since, each page starting after the last seq of the one
     * before, and stops at the first empty page.
     */
    fun logged(code: String): List<ShellLog.Entry> = generateSequence(ShellLog.since(since)) { page ->
        page.lastOrNull()?.let { ShellLog.since(it.seq) }?.takeIf { it.isNotEmpty() }
    }.flatten().filter { it.code == code }.toList()
}
