/*
 * Stand-in for the Agent app (dev.sytavex.player.agent), which drives the Shell. Under Robolectric
 * it is installed in the package manager, signed like the Shell; its IPC service, bound by the
 * Shell with the action BIND_AGENT, keeps the fault, state and ready reports that the Shell sends;
 * its client binds ShellIpcService and sends calls with a requestId, JSON and a file descriptor,
 * and reads the replies.
 */
package dev.sytavex.player.stubs.agent

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import dev.sytavex.player.shared.PlayerIpc
import dev.sytavex.player.shell.ShellIpcService
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

class AgentStandIn(val uid: Int = 10_042) {

    /** A message from the Shell: a report (fault 1, state 2, ready 4) or a reply to a call. */
    class Received(val what: Int, val requestId: Long, val ok: Boolean, val json: String?,
                   val error: String?, val hasFile: Boolean, val bytes: ByteArray?)

    /** The reports the Shell sent, oldest first. */
    val reports = LinkedBlockingQueue<Received>()
    private val replies = LinkedBlockingQueue<Received>()
    private val requestIds = AtomicLong(1)

    private val thread = HandlerThread("agent").also { it.start() }
    private val inbox = Messenger(Handler(thread.looper) { msg ->
        val data = msg.data ?: Bundle()
        val received = Received(msg.what, data.getLong("requestId", 0L), data.getBoolean("ok"),
            data.getString("json"), data.getString("error"), data.containsKey("fd"), data.getByteArray("bytes"))
        if (data.containsKey("requestId")) replies.add(received) else reports.add(received)
        true
    })
    private var shell: Messenger? = null

    /**
     * Installs the Agent's package, signed with [signature] (the Shell's), with a launcher activity
     * as the Agent app has, and answers the Shell's binding with this stand-in's service.
     */
    fun install(signature: Signature) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signature)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PlayerIpc.AGENT_PACKAGE
            signatures = arrayOf(signature)
            applicationInfo = ApplicationInfo().apply { packageName = PlayerIpc.AGENT_PACKAGE; uid = this@AgentStandIn.uid }
        })
        shadowOf(app.packageManager).setPackagesForUid(uid, PlayerIpc.AGENT_PACKAGE)
        launcher(PlayerIpc.AGENT_PACKAGE)
        val component = ComponentName(PlayerIpc.AGENT_PACKAGE, "${PlayerIpc.AGENT_PACKAGE}.AgentIpcService")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(PlayerIpc.ACTION_BIND_AGENT).setComponent(component), component, inbox.binder)
    }

    /** Sends call [what] as uid [from], with [json] and [file] as its descriptor, and waits for the reply. */
    fun call(what: Int, json: String? = null, file: File? = null, from: Int = uid, waitMs: Long = 20_000): Received? {
        val to = shell ?: Messenger(Robolectric.buildService(ShellIpcService::class.java).create().get().onBind(null))
            .also { shell = it }
        val id = requestIds.getAndIncrement()
        val message = Message.obtain(null, what).apply {
            data = Bundle().apply {
                putLong("requestId", id)
                json?.let { putString("json", it) }
                file?.let { putParcelable("fd", ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY)) }
            }
            replyTo = inbox
        }
        ShadowBinder.setCallingUid(from)
        try {
            to.send(message)
        } finally {
            ShadowBinder.reset()
        }
        val end = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            replies.poll(5, TimeUnit.MILLISECONDS)?.let { if (it.requestId == id) return it }
        }
        return null
    }

    /** The next report of kind [what] within [waitMs], running the main looper meanwhile. */
    fun report(what: Int, waitMs: Long = 10_000, matching: (String) -> Boolean = { true }): Received? {
        val end = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val got = reports.poll(5, TimeUnit.MILLISECONDS) ?: continue
            if (got.what == what && matching(got.json.orEmpty())) return got
        }
        return null
    }

    companion object {
        /** Gives the installed package [name] a launcher activity, as the Player's apps have. */
        fun launcher(name: String) {
            val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name)
            pm.addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = name; this.name = "$name.Main" }
            })
            pm.addActivityIfNotPresent(ComponentName(name, "$name.Main"))
        }

        /** The calls by name, as a call file names them. */
        val CALLS: Map<String, Int> = mapOf(
            "state" to PlayerIpc.AgentToShell.STATE, "reload" to PlayerIpc.AgentToShell.RELOAD,
            "show-pairing" to PlayerIpc.AgentToShell.SHOW_PAIRING, "hide-pairing" to PlayerIpc.AgentToShell.HIDE_PAIRING,
            "content-state" to PlayerIpc.AgentToShell.CONTENT_STATE, "analytics" to PlayerIpc.AgentToShell.ANALYTICS,
            "fault-raised" to PlayerIpc.AgentToShell.FAULT_RAISED, "update-pending" to PlayerIpc.AgentToShell.UPDATE_PENDING,
            "apply-preset" to PlayerIpc.AgentToShell.APPLY_PRESET, "soft-restore" to PlayerIpc.AgentToShell.SOFT_RESTORE,
            "collect-logs" to PlayerIpc.AgentToShell.COLLECT_LOGS, "screenshot" to PlayerIpc.AgentToShell.SCREENSHOT,
            "live-frame" to PlayerIpc.AgentToShell.LIVE_FRAME, "export-capture" to PlayerIpc.AgentToShell.EXPORT_CAPTURE,
            "stage-begin" to PlayerIpc.AgentToShell.STAGE_BEGIN, "stage-file" to PlayerIpc.AgentToShell.STAGE_FILE,
            "stage-commit" to PlayerIpc.AgentToShell.STAGE_COMMIT, "stage-abort" to PlayerIpc.AgentToShell.STAGE_ABORT,
            "activate" to PlayerIpc.AgentToShell.ACTIVATE, "remove" to PlayerIpc.AgentToShell.REMOVE,
        )
    }
}
