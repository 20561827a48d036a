/*
 * Builds a netlink RTM_GETROUTE request for one IPv4 or IPv6 address, sends it on a new route
 * socket and decodes the kernel's one reply into an Answer. ask drives the steps: it opens the
 * socket, sets a receive timeout, builds the request with question under a fresh sequence number,
 * writes it, reads once and passes the bytes to read with the same number so that stray replies
 * are refused. read walks the route attributes to pick out the output interface and the preferred
 * source address.
 */
package dev.sytavex.player.shell.runtime

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructTimeval
import java.io.FileDescriptor
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Asks the kernel, over a netlink route socket, which interface and source address this host
 * would use to reach a destination.
 */
object RouteProbe {
    sealed class Answer {
        /**
         * `source` and `interfaceIndex` are null when the kernel's answer carries no preferred
         * source or no output interface attribute.
         */
        data class Route(val source: InetAddress?, val interfaceIndex: Int?) : Answer()
        data class NoRoute(val errno: Int) : Answer()
        data class Unknown(val why: String) : Answer()
    }

    private const val AF_INET = 2
    private const val AF_INET6 = 10
    /**
     * Size of the netlink header: length (4), type (2), flags (2), sequence (4) and port id (4).
     */
    private const val HEADER = 16
    /**
     * Size of the route message body: eight one-byte fields and a four-byte flags word.
     */
    private const val RTMSG = 12
    private const val NLMSG_ERROR = 2
    private const val NLM_F_REQUEST = 0x01
    private const val RTM_GETROUTE = 26
    private const val RTM_NEWROUTE = 24
    private const val RTA_DST = 1
    private const val RTA_PREFSRC = 7
    private const val RTA_OIF = 4

    /** How long to wait for the kernel's answer. */
    private const val ANSWER_WAIT_MS = 1000L

    fun question(destination: ByteArray, sequence: Int): ByteArray {
        require(destination.size == 4 || destination.size == 16) { "an address is 4 or 16 bytes" }
        // One attribute is a four-byte length/type header plus the address, so IPv4 gives 8 and a
        // total of 16 + 12 + 8 = 36 bytes, already a multiple of four.
        val attributes = 4 + destination.size
        val total = HEADER + RTMSG + attributes

        // Fields are written little-endian, which matches the host byte order netlink uses on
        // little-endian devices.
        val bytes = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN)
        bytes.putInt(total)
            .putShort(RTM_GETROUTE.toShort())
            .putShort(NLM_F_REQUEST.toShort())
            .putInt(sequence)
            .putInt(0)

        // A prefix length of 32 or 128 bits asks about the full destination address.
        bytes.put(if (destination.size == 4) AF_INET.toByte() else AF_INET6.toByte())
            .put((destination.size * 8).toByte()) // dst_len
            .put(0) //                                src_len
            .put(0) //                                tos
            .put(0) //                                table
            .put(0) //                                protocol
            .put(0) //                                scope
            .put(0) //                                type
            .putInt(0) //                             flags

        bytes.putShort(attributes.toShort()).putShort(RTA_DST.toShort()).put(destination)
        return bytes.array()
    }

    /**
     * Parses the kernel's reply to [question]; a reply carrying another sequence number is
     * answered as [Answer.Unknown].
     */
    fun read(reply: ByteArray, length: Int, sequence: Int): Answer {
        // The length reported by Os.read is checked against both the minimum header size and the
        // buffer, so a zero-byte read is refused here.
        if (length < HEADER || length > reply.size) return Answer.Unknown("a short answer")
        val bytes = ByteBuffer.wrap(reply, 0, length).order(ByteOrder.LITTLE_ENDIAN)

        val total = bytes.getInt(0)
        val type = bytes.getShort(4).toInt() and 0xffff
        if (total < HEADER || total > length) return Answer.Unknown("an answer of the wrong length")
        // Offset 8 holds the sequence number that question wrote.
        if (bytes.getInt(8) != sequence) return Answer.Unknown("an answer to another question")

        if (type == NLMSG_ERROR) {
            if (total < HEADER + 4) return Answer.Unknown("a short error")
            // The error payload starts with a negated errno: -101 becomes NoRoute(101), while 0 is
            // a plain acknowledgement.
            val errno = bytes.getInt(HEADER)
            return if (errno < 0) Answer.NoRoute(-errno)
            else Answer.Unknown("an acknowledgement and no route")
        }
        if (type != RTM_NEWROUTE || total < HEADER + RTMSG) return Answer.Unknown("an answer of type $type")

        var interfaceIndex: Int? = null
        var source: InetAddress? = null
        var at = HEADER + RTMSG
        // Each pass needs at least a full four-byte attribute header inside the message.
        while (at + 4 <= total) {
            val attributeLength = bytes.getShort(at).toInt() and 0xffff
            val attributeType = bytes.getShort(at + 2).toInt() and 0xffff
            // A length under 4 would also stop the cursor from advancing, so it ends the loop
            // here.
            if (attributeLength < 4 || at + attributeLength > total) return Answer.Unknown("a broken attribute")
            val value = attributeLength - 4

            when (attributeType) {
                // The interface index is kept only when its value is exactly four bytes.
                RTA_OIF -> if (value == 4) interfaceIndex = bytes.getInt(at + 4)
                RTA_PREFSRC -> if (value == 4 || value == 16) {
                    source = InetAddress.getByAddress(reply.copyOfRange(at + 4, at + 4 + value))
                }
            }
            // Attributes are padded to four bytes: a length of 5 advances by 8, and a length of 8
            // advances by 8.
            at += (attributeLength + 3) and 3.inv()
        }
        return Answer.Route(source, interfaceIndex)
    }

    /** Failures are returned as [Answer.Unknown] rather than thrown; the socket is always closed. */
    fun ask(destination: ByteArray): Answer {
        val fd = try {
            Os.socket(
                OsConstants.AF_NETLINK,
                OsConstants.SOCK_RAW or OsConstants.SOCK_CLOEXEC,
                OsConstants.NETLINK_ROUTE,
            )
        } catch (error: ErrnoException) {
            return Answer.Unknown("no netlink socket (${OsConstants.errnoName(error.errno)})")
        }
        return try {
            Os.setsockoptTimeval(
                fd,
                OsConstants.SOL_SOCKET,
                OsConstants.SO_RCVTIMEO,
                StructTimeval.fromMillis(ANSWER_WAIT_MS),
            )
            // The mask keeps the sequence number a non-negative 31-bit value.
            val sequence = (System.nanoTime() and 0x7fff_ffff).toInt()
            val query = question(destination, sequence)
            Os.write(fd, query, 0, query.size)

            // The reply comes from a single read, so anything past 1024 bytes is not seen.
            val reply = ByteArray(1024)
            read(reply, Os.read(fd, reply, 0, reply.size), sequence)
        } catch (error: ErrnoException) {
            Answer.Unknown("the kernel was not asked (${OsConstants.errnoName(error.errno)})")
        } catch (error: Exception) {
            Answer.Unknown(error.javaClass.simpleName)
        } finally {
            // Errors from close are dropped so that they cannot replace the answer already chosen.
            runCatching { Os.close(fd) }
        }
    }
}
