package dev.sytavex.player.shell

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import dev.sytavex.player.shared.IpcGuard
import dev.sytavex.player.shared.PlayerIpc
import dev.sytavex.player.shell.ipc.IpcReply
import dev.sytavex.player.shell.ipc.ShellCalls
import dev.sytavex.player.shell.log.ShellLog
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ShellIpcService : Service() {

    /**
     * Handler on the main looper: every incoming call is checked and dispatched on the main
     * thread. Returning true marks the message as handled.
     */
    private val messenger = Messenger(
        Handler(Looper.getMainLooper()) { msg ->
            handle(msg)
            true
        }
    )

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    private fun handle(msg: Message) {
        val what = msg.what
        val data = msg.data
        // A missing requestId is echoed back as 0, so replies can still be matched to the calls
        // that sent one.
        val requestId = data?.getLong("requestId", 0L) ?: 0L
        // The caller is checked before the allowlist, so an unverified caller learns nothing about
        // which codes exist.
        val verdict = IpcGuard.verifyCaller(
            this,
            msg.sendingUid,
            PlayerIpc.AGENT_PACKAGE,
        )
        if (verdict is IpcGuard.Verdict.Refused) {
            ShellLog.refusal(
                CODE_IPC_REFUSED,
                "refused a call from an untrusted caller",
                mapOf("what" to what, "uid" to msg.sendingUid, "reason" to verdict.reason),
            )
            // Refusals answer with what = -1 rather than the call's own code.
            send(msg.replyTo, -1, requestId) { it.putString("error", "caller-not-trusted") }
            return
        }
        if (!IpcGuard.isAllowed(what, PlayerIpc.AgentToShell.ALLOWLIST)) {
            ShellLog.refusal(
                CODE_IPC_REFUSED,
                "refused a call that is not on the allowlist",
                mapOf("what" to what, "reason" to "not-on-allowlist"),
            )
            send(msg.replyTo, -1, requestId) { it.putString("error", "not-on-allowlist") }
            return
        }

        // The Message is recycled once handling returns, so anything a lane thread needs is copied
        // out here first.
        val calls = ShellApplication.get(this).calls
        val replyTo = msg.replyTo
        // Each call runs on the lane ShellCalls picks for it; a descriptor sent along with the
        // call is closed once the call is done.
        val json = data?.getString("json")
        // A descriptor that cannot be read from the bundle becomes null, and the call goes ahead
        // without it.
        val fd = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data?.getParcelable("fd", ParcelFileDescriptor::class.java)
            } else {
                @Suppress("DEPRECATION")
                data?.getParcelable<ParcelFileDescriptor>("fd")
            }
        } catch (_: Exception) {
            null
        }
        val run = Runnable {
            // The stream is only built if the call asks for it. Closing that stream also closes
            // the descriptor, which is why the close below is wrapped in runCatching.
            val open = fd?.let { descriptor -> { ParcelFileDescriptor.AutoCloseInputStream(descriptor) } }
            val reply = try {
                calls.handle(what, json, open)
            } finally {
                // Runs even when the call throws, so the descriptor is released either way.
                runCatching { fd?.close() }
            }
            if (!reply.ok) {
                ShellLog.info(
                    "ipc",
                    "ipc-call-refused",
                    "a call from the Agent was not carried out",
                    mapOf("what" to what, "error" to reply.error?.take(500)),
                )
            }
            answer(replyTo, what, requestId, reply)
        }
        when (calls.lane(what)) {
            // MAIN calls run inline on the main thread, ahead of any later message.
            ShellCalls.Lane.MAIN -> run.run()
            ShellCalls.Lane.FILES -> submit(files, run, replyTo, what, requestId, fd)
            ShellCalls.Lane.CAPTURE -> submit(capture, run, replyTo, what, requestId, fd)
        }
    }

    // A lane whose queue is full must not swallow a call whose sender is blocked waiting for a
    // reply: answer it and give the pathway's descriptor back.
    private fun submit(
        lane: ExecutorService,
        run: Runnable,
        replyTo: Messenger?,
        what: Int,
        requestId: Long,
        fd: ParcelFileDescriptor?,
    ) {
        try {
            // execute throws RejectedExecutionException once the worker is busy and 64 calls are
            // already queued.
            lane.execute(run)
        } catch (_: RejectedExecutionException) {
            runCatching { fd?.close() }
            answer(replyTo, what, requestId, IpcReply.refused("the Shell is busy: too many calls are waiting"))
        }
    }

    // Hands a reply back. A file in the reply travels as a read-only descriptor, and the file
    // itself is deleted once it has been opened: the open descriptor keeps its contents
    // readable. Bytes travel only with a successful reply.
    private fun answer(replyTo: Messenger?, what: Int, requestId: Long, reply: IpcReply) {
        val file = reply.file
        val descriptor = file?.let {
            try {
                ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY)
            } catch (_: Exception) {
                null
            }
        }
        // The file is deleted whether or not it could be opened.
        file?.delete()
        val fileLost = file != null && descriptor == null
        val carriedBytes = reply.bytes.takeIf { reply.ok }
        val delivered = send(replyTo, what, requestId) {
            // A made file that could not be opened turns the reply into a failure.
            it.putBoolean("ok", reply.ok && !fileLost)
            reply.json?.let { json -> it.putString("json", json) }
            if (fileLost) it.putString("error", "the Shell could not open what it made") else reply.error?.let { error -> it.putString("error", error) }
            if (descriptor != null) it.putParcelable("fd", descriptor)
            if (carriedBytes != null) it.putByteArray("bytes", carriedBytes)
        }
        // The local descriptor is closed whether or not the send got through.
        runCatching { descriptor?.close() }
        // Only a reply that carried bytes is retried, once, without the bytes.
        if (!delivered && carriedBytes != null) {
            // The reply with its bytes did not get through; the caller still gets an answer.
            send(replyTo, what, requestId) {
                it.putBoolean("ok", false)
                it.putString("error", "the frame could not be handed over")
            }
        }
    }

    /**
     * Returns false when there is no replyTo or the send throws. In that case the caller gets
     * nothing.
     */
    private fun send(to: Messenger?, what: Int, requestId: Long, fill: (Bundle) -> Unit): Boolean {
        if (to == null) return false
        val reply = Message.obtain(null, what)
        val data = Bundle()
        data.putLong("requestId", requestId)
        fill(data)
        reply.data = data
        return try {
            to.send(reply)
            true
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        // Log code for calls that were refused.
        const val CODE_IPC_REFUSED = "ipc-refused"

        // File work and capture work each get their own lane, so neither waits on the other.
        private val files = lane("ipc-files")
        private val capture = lane("ipc-capture")

        // Single workers keep the calls of one kind in order; once the queue is full, further
        // calls are rejected.
        private fun lane(name: String): ExecutorService = ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(64),
        ) { runnable -> Thread(runnable, name).apply { isDaemon = true } }
    }
}
