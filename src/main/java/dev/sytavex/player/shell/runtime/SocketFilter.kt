package dev.sytavex.player.shell.runtime

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import dev.sytavex.player.shell.runtime.SocketFilterProgram.AF_INET
import dev.sytavex.player.shell.runtime.SocketFilterProgram.AF_INET6
import dev.sytavex.player.shell.runtime.SocketFilterProgram.AF_NETLINK
import dev.sytavex.player.shell.runtime.SocketFilterProgram.AF_UNIX
import dev.sytavex.player.shell.runtime.SocketFilterProgram.IPPROTO_IP
import dev.sytavex.player.shell.runtime.SocketFilterProgram.IPPROTO_IPV6
import dev.sytavex.player.shell.runtime.SocketFilterProgram.IPPROTO_TCP
import dev.sytavex.player.shell.runtime.SocketFilterProgram.IPPROTO_UDP
import dev.sytavex.player.shell.runtime.SocketFilterProgram.IPV6_UNICAST_IF
import dev.sytavex.player.shell.runtime.SocketFilterProgram.IP_UNICAST_IF
import dev.sytavex.player.shell.runtime.SocketFilterProgram.NETLINK_ROUTE
import dev.sytavex.player.shell.runtime.SocketFilterProgram.SOCK_CLOEXEC
import dev.sytavex.player.shell.runtime.SocketFilterProgram.SOCK_DGRAM
import dev.sytavex.player.shell.runtime.SocketFilterProgram.SOCK_NONBLOCK
import dev.sytavex.player.shell.runtime.SocketFilterProgram.SOCK_RAW
import dev.sytavex.player.shell.runtime.SocketFilterProgram.SOCK_SEQPACKET
import dev.sytavex.player.shell.runtime.SocketFilterProgram.SOCK_STREAM
import dev.sytavex.player.shell.runtime.SocketFilterProgram.SOL_SOCKET
import dev.sytavex.player.shell.runtime.SocketFilterProgram.SO_BINDTODEVICE
import dev.sytavex.player.shell.runtime.SocketFilterProgram.SO_BINDTOIFINDEX
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.DatagramChannel
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Installs a seccomp filter that takes datagram, ping, raw, sequenced-packet, netlink device-event and
 * socket-diagnostic, packet, VSOCK and Bluetooth sockets, and the options that tie a socket to one
 * interface, away from this process.
 *
 * After the install the kernel is asked again, from native code and from Java, on the installing
 * thread and on threads started before and after, whether it still makes any of them; it is also
 * checked that TCP, AF_UNIX, netlink route sockets and loopback TCP still work. The decisions
 * themselves are made in [SocketFilterRule]; this class installs the filter, asks, and records what
 * was found in [facts].
 *
 * [ready] says whether anything may be shown.
 */
object SocketFilter {

  private const val NETLINK_KOBJECT_UEVENT = 15
  private const val NETLINK_SOCK_DIAG = 4
  private const val IPPROTO_ICMP = 1
  private const val IPPROTO_ICMPV6 = 58
  private const val AF_PACKET = 17
  private const val AF_VSOCK = 40
  private const val AF_BLUETOOTH = 31

  /** A socket to ask for: family, type and protocol as socket(2) takes them. */
  private class Case(val what: String, val family: Int, val type: Int, val protocol: Int)

  /** A socket option to set: level and name as setsockopt(2) takes them. */
  private class Option(val what: String, val level: Int, val optname: Int)

  private val MUST_BE_REFUSED = listOf(
    Case("UDP over IPv4", AF_INET, SOCK_DGRAM, 0),
    Case("UDP over IPv6", AF_INET6, SOCK_DGRAM, 0),
    Case("UDP over IPv4, with flags", AF_INET, SOCK_DGRAM or SOCK_CLOEXEC or SOCK_NONBLOCK, IPPROTO_UDP),
    Case("UDP over IPv6, with flags", AF_INET6, SOCK_DGRAM or SOCK_CLOEXEC or SOCK_NONBLOCK, IPPROTO_UDP),
    Case("ping socket, IPv4", AF_INET, SOCK_DGRAM, IPPROTO_ICMP),
    Case("ping socket, IPv6", AF_INET6, SOCK_DGRAM or SOCK_CLOEXEC, IPPROTO_ICMPV6),
    Case("raw socket, IPv4", AF_INET, SOCK_RAW, IPPROTO_UDP),
    Case("raw socket, IPv6", AF_INET6, SOCK_RAW or SOCK_CLOEXEC, IPPROTO_UDP),
    Case("sequenced packets, IPv4", AF_INET, SOCK_SEQPACKET, 0),
    Case("stream that is not TCP, IPv6", AF_INET6, SOCK_STREAM, IPPROTO_UDP),
    Case("netlink socket for device events", AF_NETLINK, SOCK_RAW or SOCK_CLOEXEC, NETLINK_KOBJECT_UEVENT),
    Case("netlink socket for socket diagnostics", AF_NETLINK, SOCK_DGRAM, NETLINK_SOCK_DIAG),
    Case("packet socket", AF_PACKET, SOCK_DGRAM, 0),
    Case("VSOCK stream", AF_VSOCK, SOCK_STREAM or SOCK_CLOEXEC, 0),
    Case("Bluetooth socket", AF_BLUETOOTH, SOCK_SEQPACKET, 0),
  )

  private val MUST_REFUSE_OPTIONS = listOf(
    Option("tie a socket to an interface by name (SO_BINDTODEVICE)", SOL_SOCKET, SO_BINDTODEVICE),
    Option("tie a socket to an interface by index (SO_BINDTOIFINDEX)", SOL_SOCKET, SO_BINDTOIFINDEX),
    Option("send a socket's IPv4 out of one interface (IP_UNICAST_IF)", IPPROTO_IP, IP_UNICAST_IF),
    Option("send a socket's IPv6 out of one interface (IPV6_UNICAST_IF)", IPPROTO_IPV6, IPV6_UNICAST_IF),
  )

  /**
   * Set on a TCP socket.
   */
  private val OPTIONS_THAT_MUST_WORK = listOf(
    Option("set SO_REUSEADDR on a TCP socket", SOL_SOCKET, 2),
    Option("set SO_KEEPALIVE on a TCP socket", SOL_SOCKET, 9),
    Option("set TCP_NODELAY on a TCP socket", IPPROTO_TCP, 1),
  )

  @Volatile
  var verdict: SocketFilterRule.Verdict? = null
    private set

  @Volatile
  private var loaded = false

  /** Whether the filter was installed, so that the earlier Tester may go on to ask the kernel. */
  @Volatile
  private var installedForTester = false

  @Volatile
  var facts: Map<String, Any?> = emptyMap()
    private set

  /** Passed with [up] to [SocketFilterRule.presents] to decide [ready]. */
  @Volatile
  var mustHave: Boolean = true

  /** Whether the verdict says the filter is up. */
  val up: Boolean get() = verdict?.up == true

  /** Whether anything may be shown, as [SocketFilterRule.presents] decides from [mustHave] and [up]. */
  val ready: Boolean get() = SocketFilterRule.presents(mustHave, up)

  fun describe(): String = when (val v = verdict) {
    null -> "not tried"
    else -> if (v.up) "up" else if (v.stage == SocketFilterRule.Stage.OFF) "off for a test" else "failed at ${v.stage.word}"
  }

  /** Empty while the Shell is ready; otherwise why nothing is shown. */
  fun holding(): String =
    if (ready) "" else "Nothing is shown: this Shell could not take datagram sockets away from itself."

  /**
   * Install the filter and record what was found in [facts]. Only the first call installs; later
   * calls return its verdict.
   */
  @Synchronized
  fun install(): SocketFilterRule.Verdict {
    // Whichever of install and leaveOff runs first fixes the verdict for every later call to
    // either.
    verdict?.let { return it }
    // tookMs covers the attempt and the judging; integer division drops fractions, so 1_900_000 ns
    // gives 1.
    val t0 = System.nanoTime()
    val attempt = attempt()
    val verdict = SocketFilterRule.judge(attempt)
    // Lists are cut to 12 entries. filtersAfter is the distinct filter counts across threads, for
    // example "1" or "1,2"; threads with no count are left out.
    facts = mapOf(
      "stage" to verdict.stage.word,
      "architecture" to attempt.architecture,
      "installResult" to attempt.installResult,
      "threads" to attempt.threads.size,
      "filtersBefore" to attempt.filtersBefore,
      "filtersAfter" to attempt.threads.mapNotNull { it.filters }.distinct()
        .sorted().joinToString(","),
      "refused" to attempt.refusals.count { it.refused },
      "tried" to attempt.refusals.size,
      "askedAgain" to attempt.refusals.count { it.askedAgain > 0 },
      "askings" to attempt.refusals.sumOf { it.answers.size },
      "again" to attempt.refusals.filter { it.askedAgain > 0 }.take(12).map { it.toString() },
      "javaTried" to attempt.javaAttempts.size,
      "javaMade" to attempt.javaAttempts.count { it.made },
      "javaOther" to attempt.javaAttempts.filter { it.saidSomethingElse }.take(12).map { it.toString() },
      "socketsBefore" to attempt.openBefore?.size,
      "problems" to verdict.problems.take(12),
      "tookMs" to (System.nanoTime() - t0) / 1_000_000,
    )
    // verdict is written after facts, so a reader that sees a verdict also sees the matching
    // facts.
    this.verdict = verdict
    return verdict
  }

  /** Leaves the filter off for a test; the rule still judges an attempt marked as off. */
  @Synchronized
  fun leaveOff(): SocketFilterRule.Verdict {
    verdict?.let { return it }
    // The library is not loaded here, so loaded stays false and the native helpers are skipped.
    val v = SocketFilterRule.judge(SocketFilterRule.Attempt(leftOff = true))
    facts = mapOf("stage" to v.stage.word, "problems" to v.problems)
    verdict = v
    return v
  }

  private fun attempt(): SocketFilterRule.Attempt {
    try {
      System.loadLibrary(SocketFilterNative.LIBRARY)
    } catch (t: Throwable) {
      // Throwable is needed because UnsatisfiedLinkError is an Error. loaded stays false.
      return SocketFilterRule.Attempt(loadError = "${t.javaClass.simpleName}: ${t.message}")
    }
    val arch = SocketFilterNative.arch()
    val scheme = SocketFilterProgram.forAudit(arch)
    if (scheme == null) {
      return SocketFilterRule.Attempt(architecture = "0x${Integer.toHexString(arch)}")
    }
    val program = SocketFilterProgram.encode(SocketFilterProgram.build(scheme))
    // Set before the install, so tryNow, heldAgainstTheFilter and acceptHanded can use the native
    // calls even when the install fails. leaveOff never sets it.
    loaded = true

    // The earlier Tester is started and waits on installed before the filter goes on, so its
    // answers show whether the filter reaches a thread that already existed.
    val running = CountDownLatch(1)
    val installed = CountDownLatch(1)
    val earlier = Tester("earlier", running = running, go = installed)
    earlier.start()
    // Give that thread a moment to exist before the filter is installed on this one.
    running.await(THREAD_WAIT_MS, TimeUnit.MILLISECONDS)

    val mainThread = threads().firstOrNull { it.tid == Os.gettid() }?.filters
    val openBefore = openSockets()
    if (openBefore == null) {
      // The open sockets could not be listed, so the filter is not installed.
      installed.countDown() // release the earlier Tester; it sees that nothing was installed and stops
      return SocketFilterRule.Attempt(architecture = scheme.abi, architectureKnown = true)
    }
    // installedForTester is written before installed.countDown(), so the earlier Tester sees the
    // result once its await on the latch returns.
    val installResult = SocketFilterNative.install(program)
    installedForTester = installResult == 0
    installed.countDown()
    if (installResult != 0) {
      return SocketFilterRule.Attempt(
        architecture = scheme.abi,
        architectureKnown = true,
        openBefore = openBefore,
        installResult = installResult,
      )
    }

    val refusals = ArrayList<SocketFilterRule.Refusal>()
    val javaTried = ArrayList<SocketFilterRule.JavaAttempt>()
    refusals += askKernel(role = "installing", onNewThread = false)
    javaTried += tryWithOsSocket("installing")

    // Ask again from a native thread created after the install, then from a Java thread started after it.
    refusals += askKernel(role = "native", onNewThread = true)
    val later = Tester("later", running = null, go = null)
    later.start()
    // The joins time out after THREAD_WAIT_MS. A Tester still running adds only what it had
    // recorded by then, copied from its synchronized lists.
    earlier.join(THREAD_WAIT_MS)
    later.join(THREAD_WAIT_MS)
    refusals += earlier.refusals()
    refusals += later.refusals()
    javaTried += earlier.java()
    javaTried += later.java()

    val broken = ArrayList<SocketFilterRule.StillWorks>()
    // Only the later Tester checks AF_UNIX datagrams and loopback TCP.
    broken += later.stillWorks()
    broken += nativeStillWorks()

    return SocketFilterRule.Attempt(
      architecture = scheme.abi,
      architectureKnown = true,
      openBefore = openBefore,
      installed = true,
      installResult = installResult,
      filtersBefore = mainThread,
      refusals = refusals,
      javaAttempts = javaTried,
      stillWorks = broken,
      threads = threads(),
    )
  }

  /** What [tryNow] found: the kernel's answers and the attempts made from Java. */
  class Tried(val refusals: List<SocketFilterRule.Refusal>, val java: List<SocketFilterRule.JavaAttempt>) {
    /** Everything that was made, then every question that was neither made nor refused. */
    val notRefused: List<String> get() =
      refusals.filter { it.made }.map(Any::toString) +
        java.filter { it.made }.map(Any::toString) +
        refusals.filter { !it.made && !it.refused }.map(Any::toString)
  }

  @Throws(InterruptedException::class)
  fun tryNow(): Tried {
    // Nothing can be asked without the library.
    if (!loaded) return Tried(emptyList(), emptyList())
    val later = Tester("later", running = null, go = null)
    later.start()
    later.join(THREAD_WAIT_MS)
    return Tried(later.refusals() + askKernel(role = "native", onNewThread = true), later.java())
  }

  /**
   * The open sockets the filter would refuse, or null if the library was never loaded or the open
   * sockets could not be listed.
   */
  fun heldAgainstTheFilter(): List<SocketFilterRule.OpenSocket>? {
    // Null rather than empty, so a caller can tell "none held" from "could not check".
    if (!loaded) return null
    val open = openSockets() ?: return null
    return open.filter { it.wouldBeRefused }
  }

  /**
   * Returns [handed] if it is an internet socket the filter would allow. Anything else is closed and
   * the caller is told with an [IOException].
   */
  @Throws(IOException::class)
  fun acceptHanded(handed: ParcelFileDescriptor): ParcelFileDescriptor {
    // Without the library nothing can be checked, so the descriptor is passed through as it is.
    if (!loaded) return handed
    val kind = SocketFilterNative.kind(handed.fd)
    if (kind != null) {
      val socket = SocketFilterRule.OpenSocket(handed.fd, kind[0], kind[1], kind[2])
      if (socket.inet && !socket.wouldBeRefused) return handed
    }
    // A failed close is ignored so that the IOException reaches the caller. Either way, handed is
    // closed and must not be used again.
    runCatching { handed.close() }
    throw IOException(
      "what was handed over is not a TCP socket (${kind?.joinToString(",") ?: "not a socket"})"
    )
  }

  private fun openSockets(): List<SocketFilterRule.OpenSocket>? {
    // Each socket is four ints: fd, family, type, protocol. For example, 8 ints give 2 sockets,
    // and a trailing partial group is dropped.
    val flat = SocketFilterNative.sockets() ?: return null
    // Four ints per socket.
    return (0 until flat.size / 4).map { i ->
      val o = i * 4
      SocketFilterRule.OpenSocket(flat[o], flat[o + 1], flat[o + 2], flat[o + 3])
    }
  }

  /**
   * Asks the kernel, through native code, for every socket and option that must be refused. Each
   * question may be asked again after a pause, as [SocketFilterRule.ask] decides.
   */
  private fun askKernel(
    role: String,
    onNewThread: Boolean,
    by: String = "native",
  ): List<SocketFilterRule.Refusal> {
    val sockets = MUST_BE_REFUSED.map { c ->
      val answers = SocketFilterRule.ask(
        pause = { pauseBeforeAsking(it) },
        once = { SocketFilterRule.Answer.of(SocketFilterNative.probe(c.family, c.type, c.protocol, onNewThread)) },
      )
      SocketFilterRule.Refusal(role, by, c.what, answers)
    }
    val options = MUST_REFUSE_OPTIONS.map { o ->
      val answers = SocketFilterRule.ask(
        pause = { pauseBeforeAsking(it) },
        once = { SocketFilterRule.Answer.of(SocketFilterNative.setopt(o.level, o.optname, onNewThread)) },
      )
      SocketFilterRule.Refusal(role, by, o.what, answers)
    }
    return sockets + options
  }

  /** A pause of [ASK_AGAIN_PAUSE_MS] for each time the question was already asked again. */
  private fun pauseBeforeAsking(again: Int) {
    try {
      // The pause grows with the count, so 0 repeats wait 0 ms and 3 repeats wait 15 ms. The
      // interrupt flag is restored so later waits still see it.
      Thread.sleep(again * ASK_AGAIN_PAUSE_MS)
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
    }
  }

  /** Tries every socket that must be refused through android.system.Os. */
  private fun tryWithOsSocket(role: String): List<SocketFilterRule.JavaAttempt> =
    MUST_BE_REFUSED.map { c ->
      madeBy(role, "java Os.socket", c.what) {
        // A socket made despite the filter is closed at once; only whether it was made is
        // recorded.
        val fd = Os.socket(c.family, c.type, c.protocol)
        Os.close(fd)
      }
    }

  /** The Os.socket attempts, plus UDP through DatagramSocket and through DatagramChannel. */
  private fun tryFromJava(role: String): List<SocketFilterRule.JavaAttempt> {
    val osSockets = tryWithOsSocket(role)

    val datagram = madeBy(role, "java DatagramSocket", "UDP") {
      DatagramSocket().close()
    }

    val datagramChannel = madeBy(role, "java DatagramChannel", "UDP") {
      DatagramChannel.open().close()
    }
    return osSockets + datagram + datagramChannel
  }

  /**
   * Run an attempt and say what it answered: made, or the exception's class and message, cut to
   * 120 characters.
   */
  private fun madeBy(role: String, by: String, what: String, attempt: () -> Unit): SocketFilterRule.JavaAttempt {
    return try {
      attempt()
      SocketFilterRule.JavaAttempt(role, by, what, true)
    } catch (t: Throwable) {
      // Errors are caught as well, so any failure counts as not made.
      SocketFilterRule.JavaAttempt(role, by, what, false, "${t.javaClass.simpleName}: ${t.message}".take(120))
    }
  }

  /** Sockets and options the filter must leave alone, made from native code on a new thread. */
  private fun nativeStillWorks(): List<SocketFilterRule.StillWorks> {
    val protections = listOf(
      Case("a TCP socket over IPv4, from native code", AF_INET, SOCK_STREAM or SOCK_CLOEXEC or SOCK_NONBLOCK, IPPROTO_TCP),
      Case("a TCP socket over IPv6, from native code", AF_INET6, SOCK_STREAM, 0),
      Case("an AF_UNIX datagram socket, from native code", AF_UNIX, SOCK_DGRAM or SOCK_CLOEXEC, 0),
      Case("an AF_UNIX stream socket, from native code", AF_UNIX, SOCK_STREAM, 0),
      Case("a netlink route socket, from native code", AF_NETLINK, SOCK_RAW or SOCK_CLOEXEC, NETLINK_ROUTE),
    )
    return protections.map { c ->
      val answer = SocketFilterRule.Answer.of(SocketFilterNative.probe(c.family, c.type, c.protocol, onNewThread = true))
      // A null problem means the socket or option still works.
      SocketFilterRule.StillWorks(c.what, if (answer.made) null else answer.toString())
    } + OPTIONS_THAT_MUST_WORK.map { o ->
      val answer = SocketFilterRule.Answer.of(SocketFilterNative.setopt(o.level, o.optname, onNewThread = true))
      SocketFilterRule.StillWorks(o.what, if (answer.made) null else answer.toString())
    }
  }

  private fun unixDatagramWorks(): SocketFilterRule.StillWorks {
    val first = FileDescriptor()
    val second = FileDescriptor()
    return try {
      Os.socketpair(OsConstants.AF_UNIX, OsConstants.SOCK_DGRAM, 0, first, second)
      try {
        val sent = byteArrayOf(85, 115, 104)
        Os.write(first, sent, 0, sent.size)
        // The buffer is larger than the three bytes sent, so a datagram of any other length shows
        // in got.
        val buffer = ByteArray(8)
        val got = Os.read(second, buffer, 0, buffer.size)
        SocketFilterRule.StillWorks(
          "a datagram over an AF_UNIX socket pair",
          if (got == sent.size && buffer.copyOf(got).contentEquals(sent)) null else "what arrived is not what was sent",
        )
      } finally {
        // Both ends are closed even if write or read throws; close failures are ignored so they do
        // not replace the result.
        runCatching { Os.close(first) }
        runCatching { Os.close(second) }
      }
    } catch (t: Exception) {
      SocketFilterRule.StillWorks("a datagram over an AF_UNIX socket pair", "${t.javaClass.simpleName}: ${t.message}")
    }
  }

  private fun tcpLoopbackWorks(): SocketFilterRule.StillWorks = try {
    // A literal address avoids a name lookup. Port 0 lets the kernel pick a free port.
    val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
    ServerSocket(0, 1, loopback).use { listener ->
      listener.soTimeout = 5_000
      Socket().use { outbound ->
        outbound.connect(InetSocketAddress(loopback, listener.localPort), 5_000)
        listener.accept().use { inbound ->
          inbound.soTimeout = 5_000
          outbound.outputStream.write(0x55)
          outbound.outputStream.flush()
          // read returns -1 at end of stream, which also counts as a mismatch.
          SocketFilterRule.StillWorks(
            "a TCP connection over loopback",
            if (inbound.inputStream.read() == 0x55) null else "what arrived is not what was sent",
          )
        }
      }
    }
  } catch (t: Exception) {
    SocketFilterRule.StillWorks("a TCP connection over loopback", "${t.javaClass.simpleName}: ${t.message}")
  }

  private fun threads(): List<SocketFilterRule.ThreadState> {
    // A null listing gives no threads. Names that are not numbers, and threads that end before
    // their status is read, are skipped.
    val entries = File("/proc/self/task").list() ?: return emptyList()
    return entries.mapNotNull { name ->
      val tid = name.toIntOrNull() ?: return@mapNotNull null
      val fields = try {
        File("/proc/self/task/$name/status").readLines()
      } catch (_: Exception) {
        return@mapNotNull null
      }
      SocketFilterRule.ThreadState(tid, fields.number("Seccomp"), fields.number("Seccomp_filters"), fields.number("NoNewPrivs"))
    }
  }

  /**
   * The colon is part of the key, so "Seccomp" never matches a "Seccomp_filters:" line. For
   * example, "Seccomp_filters:\t2" gives 2, and an absent field gives null.
   */
  private fun List<String>.number(key: String): Int? =
    firstOrNull { it.startsWith("$key:") }?.substringAfter(':')?.trim()?.toIntOrNull()

  /**
   * A thread that asks the kernel and Java for the sockets that must be refused. The earlier one is
   * started before the install and waits for [go]; the later one also checks that an AF_UNIX datagram
   * and a loopback TCP connection still work.
   */
  private class Tester(
    val role: String,
    val running: CountDownLatch?,
    val go: CountDownLatch?,
  ) : Thread("socket-filter-$role") {
    // These lists are filled on the Tester's thread and copied on the installing thread, possibly
    // while the Tester is still running.
    private val found = Collections.synchronizedList(ArrayList<SocketFilterRule.Refusal>())
    private val tried = Collections.synchronizedList(ArrayList<SocketFilterRule.JavaAttempt>())
    private val works = Collections.synchronizedList(ArrayList<SocketFilterRule.StillWorks>())

    init {
      // A Tester still stuck after its join timed out does not keep the process alive.
      isDaemon = true
    }

    override fun run() {
      // Counted down first, so the installing thread stops waiting as soon as this thread runs.
      running?.countDown()
      if (go != null && !go.await(THREAD_WAIT_MS, TimeUnit.MILLISECONDS)) return
      // The earlier Tester asks only if the filter was installed.
      if (role == "earlier" && !installedForTester) return
      found += askKernel(role = role, onNewThread = false, by = "native, called from java")
      tried += tryFromJava(role)
      if (role == "later") {
        works += unixDatagramWorks()
        works += tcpLoopbackWorks()
      }
    }

    fun refusals(): List<SocketFilterRule.Refusal> = synchronized(found) { ArrayList(found) }
    fun java(): List<SocketFilterRule.JavaAttempt> = synchronized(tried) { ArrayList(tried) }
    fun stillWorks(): List<SocketFilterRule.StillWorks> = synchronized(works) { ArrayList(works) }
  }

  /**
   * Bounds every wait: the earlier Tester's start, its wait for go, and each join.
   */
  private const val THREAD_WAIT_MS = 5_000L

  /** Milliseconds of pause for each time a question was already asked again. */
  private const val ASK_AGAIN_PAUSE_MS = 5L

}
