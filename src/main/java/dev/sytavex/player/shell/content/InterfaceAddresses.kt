package dev.sytavex.player.shell.content

import android.system.Os
import android.system.OsConstants
import android.system.StructTimeval
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The addresses of the device's interfaces, asked of the kernel over a `NETLINK_ROUTE`
 * socket with an `RTM_GETADDR` dump, the way `ip addr` does.
 *
 * Answers are told apart from anything else on the socket by the sequence number of the
 * question.
 */
internal object InterfaceAddresses {

    private const val RTM_GETADDR = 22
    private const val RTM_NEWADDR = 20
    private const val NLMSG_ERROR = 2
    private const val NLMSG_DONE = 3

    // A request, asking for a dump of every entry.
    private const val NLM_F_REQUEST = 0x1
    private const val NLM_F_DUMP = 0x300

    private const val IFA_ADDRESS = 1
    private const val IFA_LOCAL = 2
    private const val IFA_LABEL = 3

    private const val HEADER = 16   // length, type, flags, sequence, port
    private const val IFADDRMSG = 8 // family, prefix, flags, scope, index

    // Address family numbers as the kernel puts them in the message.
    private const val AF_INET = 2
    private const val AF_INET6 = 10

    private const val BUFFER = 32 * 1024
    private const val MAX_DATAGRAMS = 64
    private const val ANSWER_WAIT_MS = 500L

    data class Entry(val interfaceIndex: Int, val name: String?, val address: InetAddress)

    sealed class Part {
        data class Addresses(val entries: List<Entry>, val last: Boolean) : Part()
        data class Broken(val why: String) : Part()
    }

    /** Builds the dump request for every address. */
    fun question(sequence: Int): ByteArray {
        val message = ByteBuffer.allocate(HEADER + IFADDRMSG).order(ByteOrder.LITTLE_ENDIAN)
        message.putInt(HEADER + IFADDRMSG).putShort(RTM_GETADDR.toShort())
            .putShort((NLM_F_REQUEST or NLM_F_DUMP).toShort()).putInt(sequence).putInt(0)
        // A family of zero asks for both IPv4 and IPv6 addresses.
        repeat(4) { message.put(0) } // family, prefix, flags and scope all unspecified
        message.putInt(0)            // and an interface index of zero
        return message.array()
    }

    /**
     * Reads one datagram of the answer. [Part.Addresses.last] is true once the kernel has
     * said it is done.
     */
    fun read(reply: ByteArray, length: Int, sequence: Int): Part {
        if (length < HEADER || length > reply.size) return Part.Broken("a short answer")
        val b = ByteBuffer.wrap(reply, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        val entries = ArrayList<Entry>()
        var at = 0
        // One datagram may hold several messages; trailing bytes shorter than a header are
        // ignored.
        while (at + HEADER <= length) {
            var size = b.getInt(at)
            val kind = b.getShort(at + 4).toInt() and 0xffff
            if (size < HEADER || at + size > length) return Part.Broken("a message of the wrong length")
            // Any message with another sequence number fails the whole datagram, not just that
            // message.
            if (b.getInt(at + 8) != sequence) return Part.Broken("an answer to another question")
            when (kind) {
                NLMSG_DONE -> return Part.Addresses(entries, last = true)
                // The error payload starts with a negated errno, shown here as a positive number.
                NLMSG_ERROR -> return Part.Broken("the kernel refused" + (if (size >= HEADER + 4) " (${-b.getInt(at + HEADER)})" else ""))
                RTM_NEWADDR -> {
                    if (size < HEADER + IFADDRMSG) return Part.Broken("a short address")
                    entry(reply, b, at, size)?.let(entries::add)
                }
            }
            // Messages are padded to four bytes: a size of 45 advances 48. Since size is at least
            // HEADER, the loop always moves forward.
            size += 3
            at += size and 3.inv()
        }
        // No done message yet, so the caller should read another datagram.
        return Part.Addresses(entries, last = false)
    }

    private fun entry(reply: ByteArray, b: ByteBuffer, at: Int, total: Int): Entry? {
        val family = b.get(at + HEADER).toInt() and 0xff
        // Families other than IPv4 and IPv6 are skipped, not treated as broken.
        val forBytes = when (family) { AF_INET -> 4; AF_INET6 -> 16; else -> return null }
        val index = b.getInt(at + HEADER + 4)

        var local: ByteArray? = null
        var address: ByteArray? = null
        var label: String? = null
        var attribute = at + HEADER + IFADDRMSG
        val end = at + total
        while (attribute + 4 <= end) {
            var size = b.getShort(attribute).toInt() and 0xffff
            val kind = b.getShort(attribute + 2).toInt() and 0xffff
            // A malformed attribute drops only this address; the rest of the answer is kept.
            if (size < 4 || attribute + size > end) return null
            val raw = reply.copyOfRange(attribute + 4, attribute + size)
            when (kind) {
                // The label is cut at its first NUL; an empty label or one over 32 characters
                // becomes null.
                IFA_LABEL -> label = String(raw, Charsets.US_ASCII).substringBefore('\u0000')
                    .takeIf { it.isNotEmpty() && it.length <= 32 }
                // An address of the wrong length for the family is ignored.
                IFA_LOCAL -> if (raw.size == forBytes) local = raw
                IFA_ADDRESS -> if (raw.size == forBytes) address = raw
            }
            // Attributes are also padded to four bytes: a size of 5 advances 8.
            size += 3
            attribute += size and 3.inv()
        }
        // The local address is preferred; IFA_ADDRESS is the fallback.
        val bytes = local ?: address ?: return null
        return Entry(index, label, InetAddress.getByAddress(bytes))
    }

    /**
     * The whole conversation, open to close. Returns the addresses, or null when the socket
     * fails or the answer is broken or never finishes.
     */
    fun ask(): List<Entry>? {
        val s = try {
            Os.socket(OsConstants.AF_NETLINK, OsConstants.SOCK_RAW or OsConstants.SOCK_CLOEXEC,
                OsConstants.NETLINK_ROUTE)
        } catch (e: Exception) { return null }
        try {
            // Without this timeout a silent kernel would block read forever; a timeout throws, and
            // ask returns null.
            Os.setsockoptTimeval(s, OsConstants.SOL_SOCKET, OsConstants.SO_RCVTIMEO,
                StructTimeval.fromMillis(ANSWER_WAIT_MS))
            // Good enough as a sequence number while we're asking one question and only
            // ever look at the answer to that question.
            val sequence = (System.nanoTime() and 0x7fffffff).toInt()
            Os.write(s, question(sequence), 0, HEADER + IFADDRMSG)
            val seen = ArrayList<Entry>()
            val reply = ByteArray(BUFFER)
            // The dump must finish within 64 datagrams or the whole answer is given up.
            repeat(MAX_DATAGRAMS) {
                val size = Os.read(s, reply, 0, reply.size)
                when (val part = read(reply, size, sequence)) {
                    is Part.Addresses -> {
                        seen.addAll(part.entries)
                        if (part.last) return seen
                    }
                    is Part.Broken -> return null
                }
            }
            return null
        } catch (e: Exception) {
            return null
        } finally {
            try {
                // A failed close is swallowed so it cannot replace the result already returned.
                Os.close(s)
            } catch (e: Throwable) {
            }
        }
    }
}
