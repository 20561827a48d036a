package dev.sytavex.player.shell.ipc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import dev.sytavex.player.shared.PlayerIpc
import dev.sytavex.player.shared.PlayerIpc.ShellToAgent
import dev.sytavex.player.shell.log.ShellLog

/**
 * The Shell's link to the Agent's IPC service. Replies arrive on a [Messenger] whose handler runs
 * on the main looper.
 *
 * Everything goes out through [send]. While no Agent is bound, messages wait in bounded queues:
 * faults apart from the rest, so ordinary traffic never pushes a fault out, and only the newest
 * state is kept. A watch rebinds when the Agent stays away too long.
 */
class AgentLink(private val context: Context) {

    private val main = Handler(Looper.getMainLooper())
    private val watch = AgentWatch(RETRY_MS)

    private var agent: Messenger? = null
    private var binding = false
    private var looking = false
    /**
     * Ids start at 1 because a reply without a request id reads as 0, which then matches no
     * waiting callback.
     */
    private var nextRequestId = 1L

    /** Faults waiting for the Agent, kept apart from other traffic. */
    private val pendingFaults = ArrayDeque<Message>()
    private val pending = ArrayDeque<Message>()

    /** Only the newest state is worth sending once the Agent is back. */
    private var pendingState: Message? = null
    private val waiting = HashMap<Long, (Message?) -> Unit>()

    /** Called each time the Agent has just been bound. */
    var onBound: (() -> Unit)? = null

    /**
     * Replies are handled on the main looper, where send also posts its work, so the waiting map
     * is used from a single thread.
     */
    private val replies = Messenger(Handler(Looper.getMainLooper()) { msg ->
        val id = msg.data?.getLong("requestId", 0L) ?: 0L
        // The handler's message is recycled once this returns, so the callback gets a copy.
        waiting.remove(id)?.invoke(Message.obtain(msg))
        true
    })

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            agent = service?.let { Messenger(it) }
            binding = false
            ShellLog.info("ipc", "agent-bound", "bound to the Agent")
            // Faults go out first, oldest first, then the other queued traffic, then the newest state.
            while (agent != null && pendingFaults.isNotEmpty()) deliver(pendingFaults.removeFirst())
            while (agent != null && pending.isNotEmpty()) deliver(pending.removeFirst())
            val latest = pendingState
            if (latest != null && agent != null) deliver(latest)
            // A drain that lost the Agent keeps the state for the next binding.
            if (agent != null) pendingState = null

            // Only announced when the drain left the Agent bound.
            if (agent != null) onBound?.invoke()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            agent = null
            ShellLog.info("ipc", "agent-unbound", "the Agent went away")
        }

        override fun onBindingDied(name: ComponentName?) {
            agent = null
            binding = false
            // A dead binding is already useless. Release it before rebinding.
            try {
                this@AgentLink.context.unbindService(this)
            } catch (e: Exception) {
            }
            main.postDelayed({ bind() }, RETRY_MS)
        }

        // The Agent is there but offers no interface.
        override fun onNullBinding(name: ComponentName?) {
            binding = false
            ShellLog.info("ipc", "agent-null-binding", "the Agent offers no interface")
        }
    }

    fun bind() {
        // The outside watch is started once and keeps rescheduling itself.
        if (!looking) {
            looking = true
            main.postDelayed({ look() }, LOOK_MS)
        }

        // At most one binding at a time: nothing is started while bound or while a bind is in
        // flight.
        if (agent != null || binding) return

        val intent = Intent(PlayerIpc.ACTION_BIND_AGENT).setClassName(
            PlayerIpc.AGENT_PACKAGE,
            "dev.sytavex.player.agent.AgentIpcService",
        )
        // Both a refused bind (false) and a SecurityException fall through to cleanup and a retry
        // after RETRY_MS.
        binding = try {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            ShellLog.info(
                "ipc", "agent-bind-refused", "binding to the Agent was refused",
                mapOf("error" to e.message),
            )
            false
        }
        if (binding) return

        // Release whatever a failed bind may have left behind, then try again later.
        try {
            context.unbindService(connection)
        } catch (e: Exception) {
        }
        main.postDelayed({ bind() }, RETRY_MS)
    }

    /**
     * Looks at the binding from the outside, once per [LOOK_MS]. The judging and the clock it
     * judges by live in [AgentWatch].
     */
    private fun look() {
        // Rescheduled before judging, so the early return below still keeps the watch running.
        main.postDelayed({ look() }, LOOK_MS)
        if (!watch.look(bound = agent != null, now = SystemClock.elapsedRealtime())) return

        ShellLog.info(
            "ipc",
            "agent-rebind",
            "no Agent for 15 s: the binding is taken back and made again",
        )
        try {
            context.unbindService(connection)
        } catch (e: Exception) {
        }
        // Cleared so that bind() does not return early on the stale flag.
        binding = false
        bind()
    }

    // A fault report.
    fun reportFault(json: String) = send(ShellToAgent.FAULT, json, null)

    // A state report.
    fun reportState(json: String) = send(ShellToAgent.STATE, json, null)

    /**
     * Fire and forget, sent as [ShellToAgent.READY]. It is never queued: with no Agent bound it only
     * starts a bind.
     */
    fun reportReady(json: String) {
        // Posted so that agent is read on the main looper, like in the connection callbacks.
        main.post {
            if (agent == null) {
                bind()
                return@post
            }
            val message = Message.obtain(null, ShellToAgent.READY).apply {
                data = Bundle().also { it.putString("json", json) }
            }
            deliver(message)
        }
    }

    /** How many faults are waiting for the Agent. */
    fun queuedFaults(): Int = pendingFaults.size

    fun isBound(): Boolean = agent != null

    fun send(what: Int, json: String?, onReply: ((Message?) -> Unit)?) {
        main.post {
            val msg = Message.obtain(null, what)
            val data = Bundle()
            if (json != null) data.putString("json", json)
            if (onReply != null) {
                val id = nextRequestId++
                data.putLong("requestId", id)
                msg.replyTo = replies
                // The callback runs at most once: whichever of the reply or the timeout removes
                // the entry first wins, and the other finds nothing.
                waiting[id] = onReply
                // If the Agent never answers, the reply bag must not grow without bound.
                main.postDelayed({ waiting.remove(id)?.invoke(null) }, REPLY_TIMEOUT_MS)
            }
            msg.data = data

            val bound = agent
            if (bound != null) {
                deliver(msg)
            } else {
                // Faults are held apart, so a burst of other traffic can never push one out. Full
                // queues drop their oldest entry. The state is a snapshot: only the newest is kept.
                when (what) {
                    ShellToAgent.FAULT -> {
                        // With 32 faults queued, the 33rd pushes out the oldest.
                        if (pendingFaults.size >= MAX_PENDING_FAULTS) {
                            pendingFaults.removeFirst()
                        }
                        pendingFaults.addLast(msg)
                    }
                    // Replaces any earlier state that is still waiting.
                    ShellToAgent.STATE -> pendingState = msg
                    else -> {
                        if (pending.size >= MAX_PENDING) pending.removeFirst()
                        pending.addLast(msg)
                    }
                }
                bind()
            }
        }
    }

    private fun deliver(msg: Message) {
        val bound = agent
        if (bound == null) return

        try {
            bound.send(msg)
        } catch (e: Exception) {
            // The binding died under the call. A fault goes back to the front of its queue so it
            // is not lost.
            ShellLog.info(
                "ipc", "agent-send-failed", "could not reach the Agent",
                mapOf("error" to e::class.java.simpleName),
            )
            agent = null
            // Only requeued while there is room, so a full queue keeps the faults it already
            // holds.
            if (msg.what == ShellToAgent.FAULT && pendingFaults.size < MAX_PENDING_FAULTS) {
                pendingFaults.addFirst(msg)
            }
            main.postDelayed({ bind() }, RETRY_MS)
        }
    }

    private companion object {
        const val RETRY_MS = 15_000L

        // Upper bound for queued messages that are neither faults nor state.
        const val MAX_PENDING = 50

        // Upper bound for queued faults.
        const val MAX_PENDING_FAULTS = 32

        // No answer within this time counts as no answer at all.
        const val REPLY_TIMEOUT_MS = 5_000L

        // How often the binding is looked at from the outside.
        const val LOOK_MS = 5_000L
    }
}
