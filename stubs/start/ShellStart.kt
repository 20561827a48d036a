/*
 * The start command's runner: the Shell as a device would run it, in Robolectric. It creates
 * ShellApplication and launches ShellActivity with the Agent, Fence and WebView stand-ins; the
 * Agent stand-in then sends the calls of the file named by -Dcalls in order, each reply and each
 * report the Shell sends to the Agent is printed, and the screen is written as a PNG after each
 * step into the folder named by -Dscreens. The collector stand-in runs as collector.test on port
 * 443, and each request it receives is printed with the events it names. -Dfence names the state
 * the Fence stand-in reports ("up" when not given). -DleaveSocketFilterOff and -DneedNoFence stand
 * in for the socket filter's kernel calls and a device without a Fence; without them the Shell
 * shows what the pilot build shows.
 */
package dev.sytavex.player.stubs.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.content.pm.Signature
import dev.sytavex.player.shell.ShellActivity
import dev.sytavex.player.shell.runtime.Fence
import dev.sytavex.player.shell.runtime.SocketFilter
import dev.sytavex.player.stubs.agent.AgentStandIn
import dev.sytavex.player.stubs.collector.CollectorStandIn
import dev.sytavex.player.stubs.fence.FenceRoutes
import dev.sytavex.player.stubs.fence.FenceStandIn
import dev.sytavex.player.stubs.webview.RenderingWebView
import dev.sytavex.player.stubs.webview.WebViewStandIn
import java.io.File
import java.time.Duration
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RenderingWebView::class, FenceRoutes::class], qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellStart {
    private fun flag(name: String) = System.getProperty(name)?.let { it != "false" } ?: false

    private var collector: CollectorStandIn? = null

    @Test
    fun start() {
        val signature = Signature("5079a1")
        WebViewStandIn.install()
        val agent = AgentStandIn().apply { install(signature) }
        collector = try {
            CollectorStandIn(listOf("collector.test"), 443).also { it.trustInThisJvm() }
        } catch (e: Exception) {
            println("collector not started (port 443 needs root): $e")
            null
        }
        if (flag("leaveSocketFilterOff")) SocketFilter.mustHave = false
        if (flag("needNoFence")) Fence.mustHave = false
        else FenceStandIn().apply { state = System.getProperty("fence") ?: "up" }.install(signature)
        val screens = File(System.getProperty("screens") ?: "target/screens").apply { mkdirs() }
        val activity = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        idle(3)
        report(agent)
        screen(activity, File(screens, "00-start.png"))

        val steps = System.getProperty("calls")?.let { Json.parseToJsonElement(File(it).readText()) as JsonArray }.orEmpty()
        for ((i, step) in steps.withIndex()) {
            val entry = step as JsonObject
            val name = (entry["call"] as? JsonPrimitive)?.content
            if (name != null) {
                val what = AgentStandIn.CALLS[name] ?: error("no call named $name")
                val json = entry["json"]?.toString()
                val file = (entry["file"] as? JsonPrimitive)?.content?.let(::File)
                val reply = agent.call(what, json, file)
                println("call $name: " + if (reply == null) "no reply" else
                    "what=${reply.what} ok=${reply.ok}" + (reply.json?.let { " json=$it" } ?: "") +
                        (reply.error?.let { " error=$it" } ?: "") + (if (reply.hasFile) " file=yes" else "") +
                        (reply.bytes?.let { " bytes=${it.size}" } ?: ""))
            } else {
                val message = entry["page"].toString()
                val page = WebViewStandIn.latest()
                val before = page?.posted?.size ?: 0
                val channel = (entry["channel"] as? JsonPrimitive)?.content ?: "__usherBridge"
                val taken = page != null && WebViewStandIn.deliver(page.view, channel, message,
                    (activity.application as dev.sytavex.player.shell.ShellApplication).store.active()?.origin ?: "")
                idle(0)
                println("page $message: " + if (!taken) "no page takes it" else page!!.posted.drop(before).joinToString(" | "))
            }
            idle(4)
            report(agent)
            screen(activity, File(screens, "%02d-%s.png".format(i + 1, name ?: "page")))
        }
        collected(3)
        collector?.close()
    }

    /** Prints each request the collector received with the events it names, waiting [seconds] for each next one. */
    private fun collected(seconds: Long = 0) {
        while (true) {
            val got = collector?.next(seconds) ?: return
            val body = if (got.headers["content-encoding"] == "gzip") GZIPInputStream(got.body.inputStream()).readBytes() else got.body
            val root = runCatching { Json.parseToJsonElement(body.decodeToString()) }.getOrNull()
            val events = ((root as? JsonObject)?.get("batch") ?: root) as? JsonArray
            println("collector ${got.method} ${got.path}: " +
                events.orEmpty().joinToString(", ") { (it as? JsonObject)?.get("event")?.jsonPrimitive?.content ?: "?" })
        }
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun report(agent: AgentStandIn) {
        collected()
        while (true) {
            val r = agent.reports.poll() ?: return
            val kind = when (r.what) { 1 -> "fault"; 2 -> "state"; 4 -> "ready"; else -> "what=${r.what}" }
            println("report $kind: ${r.json}")
        }
    }

    private fun screen(activity: ShellActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${file.path}")
    }
}
