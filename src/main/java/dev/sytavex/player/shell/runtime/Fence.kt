package dev.sytavex.player.shell.runtime

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import dev.sytavex.player.shared.IFence
import dev.sytavex.player.shell.log.ShellLog
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The Shell's side of the Fence: binds the Fence service, watches that the
 * Shell's only route is the Fence's tunnel, and holds loading until
 * [FenceRule.decide] lets it present.
 *
 * Once the Fence has been seen installed, [required] is latched for the rest of
 * this run.
 */
object Fence {

  @Volatile private var remote: IFence? = null

  /** Called when the Presentation has to be taken down. */
  @Volatile var onLost: (() -> Unit)? = null

  /** Called on the main thread when the reason for holding may have changed. */
  @Volatile var onHoldingChanged: (() -> Unit)? = null

  @Volatile private var bound = false

  /** Latched once the Fence has been seen installed; never cleared. */
  @Volatile var required = false
    private set

  /** The last state reported for the Fence, shown by [describe] and [holding]. */
  @Volatile private var reported: String = "absent"

  /** Whether this build refuses to load anything without a Fence. */
  @Volatile var mustHave = true

  @Volatile private var presence: FenceRule.Presence = FenceRule.Presence.ABSENT

  /** The presence last announced, so each change is logged once. */
  private var announced: FenceRule.Presence? = null

  /** Whether anything may be presented now. */
  val ready: Boolean get() = verdict.presents

  /**
   * Recomputed on every read from the volatile fields; nothing is cached.
   */
  val verdict: FenceRule.Verdict get() =
    FenceRule.decide(mustHave, presence, required, up)

  /** Whether the tunnel is up and is the Shell's only route. */
  @Volatile var up = false
    private set

  fun describe(): String = when (verdict) {
    FenceRule.Verdict.FENCED        -> "up"
    FenceRule.Verdict.UNFENCED      -> "absent"
    FenceRule.Verdict.HOLD_ABSENT   -> "required, absent"
    FenceRule.Verdict.HOLD_UNTRUSTED -> "required, untrusted"
    FenceRule.Verdict.HOLD_DOWN     -> "required, $reported"
  }

  /** The text shown in place of the Surface while loading is held; empty when it is not. */
  fun holding(): String = when (verdict) {
    FenceRule.Verdict.FENCED, FenceRule.Verdict.UNFENCED -> ""
    FenceRule.Verdict.HOLD_ABSENT ->
      "Nothing is shown: the Fence is not installed."
    FenceRule.Verdict.HOLD_UNTRUSTED ->
      "Nothing is shown: the app with the Fence's name is not the Player's."
    FenceRule.Verdict.HOLD_DOWN ->
      if (reported == "needs-consent")
        "Nothing is shown: the Fence has not been allowed to connect. Open the " +
          "app SytaVex Fence on this Screen once and accept its connection request."
      else
        "Nothing is shown: the Fence's tunnel is not up."
  }

  @Volatile private var app: Context? = null

  /** Looks for the Fence, binds it when it is installed and starts watching its tunnel. */
  fun start(context: Context) {
    val ctx = context.applicationContext
    app = ctx

    val p = presence(ctx)
    presence = p
    // Logged and reported once per presence change. held is read after presence is updated, so it
    // reflects the new verdict.
    if (p != announced) {
      announced = p
      val held = ready
      when {
        p == FenceRule.Presence.UNTRUSTED -> {
          reported = p.word
          ShellLog.log(ShellLog.Level.ERROR, "audit", "fence-untrusted",
            "an app with the Fence's name is not signed with the Player's key; it " +
            "is not used, and nothing is loaded while it is there")
          main.post { onAbsent?.invoke(p.word, held) }
        }
        // ABSENT once required falls through to HOLD_DOWN. It gets no absence announcement; only
        // onLost below.
        p == FenceRule.Presence.ABSENT && !required -> {
          reported = p.word
          if (held) ShellLog.log(ShellLog.Level.WARN, "audit", "fence-absent",
            "there is no Fence on this device: what the Web Runtime sends past the " +
            "outbound proxy is not stopped by anything under it. Only a debug build " +
            "loads a Package like this")
          else ShellLog.log(ShellLog.Level.ERROR, "audit", "fence-absent",
            "there is no Fence on this device, and this build loads nothing without one")
          main.post { onAbsent?.invoke(p.word, held) }
        }
      }
      if (!held) main.post { onLost?.invoke() }
    }
    if (ready) flush()

    if (p != FenceRule.Presence.INSTALLED) {
      // Nothing to bind; keep watching while loading is held.
      if (!ready) watchFromNow()
      return
    }
    // Latched once per run. downSince starts the fault timer now, before any watch has seen the
    // tunnel.
    if (!required) {
      required = true
      reported = "connecting"
      downSince = System.currentTimeMillis()
      ShellLog.info("audit", "fence-required",
        "the Fence is installed: nothing is loaded until the Shell's only route " +
        "is the tunnel")
    }
    if (!bound) {
      bound = try {
        // If bindService returns false or throws, bound stays false and the watcher retries
        // through start.
        ctx.bindService(
          Intent("dev.sytavex.player.action.BIND_FENCE")
            .setPackage("dev.sytavex.player.fence"),
          connection, Context.BIND_AUTO_CREATE)
      } catch (e: Exception) {
        reported = "cannot bind: ${e.javaClass.simpleName}"
        false
      }
    }
    watchFromNow()
  }

  private var watching = false
  private fun watchFromNow() {
    // Never reset, so repeated start calls add no second schedule; the daemon thread runs for the
    // rest of the process.
    if (watching) return
    watching = true
    watcher.scheduleWithFixedDelay(::watch, 0, WATCH_INTERVAL_MS, TimeUnit.MILLISECONDS)
  }

  private val main = Handler(Looper.getMainLooper())

  /** Whether the Fence's package is installed, and whether it is signed with the Player's key. */
  private fun presence(context: Context): FenceRule.Presence {
    val pm = context.packageManager
    val present = try {
      pm.getPackageInfo("dev.sytavex.player.fence", 0); true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
    val trusted = present && pm.checkSignatures(
      context.packageName, "dev.sytavex.player.fence"
    ) == PackageManager.SIGNATURE_MATCH
    return FenceRule.presence(present, trusted)
  }

  /** Called with the presence word and whether loading goes on anyway. */
  @Volatile var onAbsent: ((word: String, loads: Boolean) -> Unit)? = null

  /** Runs [callback] now if anything may be presented, otherwise once it may. */
  fun whenReady(callback: () -> Unit) {
    if (ready) { callback(); return }
    waiting.add(callback)
  }

  private val waiting = ArrayList<() -> Unit>()

  private fun flush() {
    if (waiting.isEmpty()) return
    // Copied and cleared first, so a callback that calls whenReady does not change the list being
    // walked.
    val run = ArrayList(waiting); waiting.clear()
    run.forEach { it() }
  }

  private val watcher = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "fence-watch").apply { isDaemon = true }
  }

  @Volatile private var faulted = false

  /** Called once when the tunnel has been down longer than [FAULT_AFTER_MS]. */
  @Volatile var onDownTooLong: ((String) -> Unit)? = null

  /** When the tunnel was last seen going down; 0 while it is up. */
  @Volatile private var downSince = 0L

  private const val WATCH_INTERVAL_MS = 2_000L

  private const val FAULT_AFTER_MS = 20_000L

  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      remote = IFence.Stub.asInterface(service)
      // Checks at once instead of waiting up to one tick.
      watcher.execute(::watch)
    }
    override fun onServiceDisconnected(name: ComponentName?) {
      lostNow("its process is gone")
      watcher.execute(::watch)
    }
    override fun onBindingDied(name: ComponentName?) {
      lostNow("it was stopped")
      // Drop this side of the dead binding so the next watch binds again.
      runCatching { app?.unbindService(this) }
      bound = false
      watcher.execute(::watch)
    }
    override fun onNullBinding(name: ComponentName?) {
      reported = "refused the binding"
    }
  }

  private fun lostNow(why: String) {
    remote = null
    // Repeated disconnect callbacks while already down do nothing beyond dropping remote.
    if (up) {
      up = false
      reported = why
      // up is already false here, so the next watch does not log or call onLost a second time.
      downSince = System.currentTimeMillis()
      ShellLog.log(ShellLog.Level.ERROR, "audit", "fence-lost",
        "the Fence's tunnel is gone; the Presentation is taken down until it is back",
        mapOf("state" to why))
      onLost?.invoke()
    }
  }

  /** Reads the Fence's state and the Shell's route, and reports changes. */
  private fun watch() {
    // An unbound Fence is looked for again each tick. This notices a Fence installed after launch
    // and rebinds after onBindingDied clears bound.
    if (!bound) main.post { app?.let { start(it) } }
    val fence = remote
    // Reads "state", then "error", then falls back to "no answer".
    val state = if (fence == null) "not connected" else try {
      val b = fence.status()
      b.getString("state") ?: b.getString("error") ?: "no answer"
    } catch (e: Exception) {
      "not answering: ${e.javaClass.simpleName}"
    }
    val route = routeProblem()
    val now = state == "up" && route == null
    val was = reported
    // A Fence that reports "up" while the route check fails is recorded as not up, so loading
    // stays held and the text names the route problem.
    reported = if (state == "up" && route != null) "up, but $route" else state
    // Only while the tunnel stays down: a new reason, such as "needs-consent", changes the held
    // text without any verdict change.
    if (reported != was && !now && !up) main.post { onHoldingChanged?.invoke() }

    val wasUp = up
    up = now
    // Only the edges act. Coming up clears the fault timer and runs queued callbacks; going down
    // starts the timer.
    if (now && !wasUp) {
      downSince = 0
      faulted = false
      ShellLog.info("audit", "fence-up", "the Shell's only route is the Fence's tunnel")
      main.post { if (ready) flush() }
    } else if (!now && wasUp) {
      downSince = System.currentTimeMillis()
      ShellLog.log(ShellLog.Level.ERROR, "audit", "fence-lost",
        "the Fence's tunnel is gone; the Presentation is taken down until it is back",
        mapOf("state" to reported))
      main.post { onLost?.invoke() }
    } else if (!now && !faulted && downSince != 0L
        && System.currentTimeMillis() - downSince > FAULT_AFTER_MS) {
      // Fires once per down period; faulted is only reset when the tunnel comes back. With 2 s
      // ticks and a 20 s limit, it fires on about the eleventh tick after going down.
      faulted = true
      val why = reported
      main.post { onDownTooLong?.invoke(why) }
    }
  }

  /** Whether the Shell's routes to the probe addresses go out through the tunnel, or why not. */
  internal fun routeProblem(): String? = FenceRule.routeProblem(
    v4 = RouteProbe.ask(PROBE_V4),
    v6 = RouteProbe.ask(PROBE_V6),
    tunnelV4 = InetAddress.getByName("198.18.0.1"),
    tunnelV6 = InetAddress.getByName("fd75:7368:6572:6f73::1"),
  )

  private val PROBE_V4 = byteArrayOf(192.toByte(), 0, 2, 1)
  private val PROBE_V6 = byteArrayOf(
    0x20, 0x01, 0x0d, 0xb8.toByte(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)

  /** Resolves [host] through the Fence. */
  @Throws(UnknownHostException::class)
  fun resolve(host: String): Array<InetAddress> {
    val fence = remote ?: throw UnknownHostException("$host: the Fence is not connected")
    val bundle = try {
      fence.resolve(host)
    } catch (e: Exception) {
      throw UnknownHostException("$host: ${e.javaClass.simpleName}")
    }
    val hexes = bundle.getStringArrayList("addresses")
      ?: throw UnknownHostException("$host: ${bundle.getString("error")}")
    // Malformed entries are dropped. The call only fails when none is left.
    val addresses = hexes.mapNotNull { decode(host, it) }
    if (addresses.isEmpty()) throw UnknownHostException("$host: no address")
    return addresses.toTypedArray()
  }

  /** Turns an address the Fence sent as hex (4 or 16 bytes) into an [InetAddress]; null if malformed. */
  @Throws(UnknownHostException::class)
  private fun decode(host: String, hex: String): InetAddress? {
    // Only 8 or 32 hex characters, i.e. 4 or 16 bytes; "7f000001" gives 127.0.0.1. A non-hex pair
    // makes the whole entry null.
    if (hex.length != 8 && hex.length != 32) return null
    val bytes = ByteArray(hex.length / 2)
    for (i in bytes.indices) {
      val value = hex.substring(i * 2, i * 2 + 2).takeIf { h -> h.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' } }?.toInt(16) ?: return null
      bytes[i] = value.toByte()
    }
    return InetAddress.getByAddress(host, bytes)
  }

  /** A socket opened by the Fence's process, handed over through [SocketFilter]. */
  fun open(address: InetAddress, port: Int, timeoutMs: Int): ParcelFileDescriptor {
    val fence = remote ?: throw IOException("the Fence is not connected")
    // Out parameter: the Fence puts its refusal reason in slot 0 when it returns null.
    val why = arrayOfNulls<String>(1)
    val fd = try {
      fence.open(address.address, port, timeoutMs, why)
    } catch (e: Exception) {
      throw IOException("the Fence did not answer: ${e.javaClass.simpleName}")
    }
    if (fd == null) throw IOException("the Fence refused: ${why[0] ?: "unknown"}")
    return SocketFilter.acceptHanded(fd)
  }
}
