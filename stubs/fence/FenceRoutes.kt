/*
 * Part of the Fence stand-in (see FenceStandIn): the kernel's answers to the route questions that
 * the Shell asks over a netlink route socket (RouteProbe), which Robolectric's Os leaves
 * unanswered. A Robolectric shadow of only the Os calls that RouteProbe makes: each question
 * written to a NETLINK_ROUTE socket gets the kernel's answer for its sequence number and
 * destination. While the Fence stand-in's state is "up", the route leaves through the Fence's
 * tunnel (preferred source 198.18.0.1, or fd75:7368:6572:6f73::1); in any other state it is the
 * route this machine's kernel picks for the destination, or no route. Every other Os call keeps
 * Robolectric's behaviour.
 */
package dev.sytavex.player.stubs.fence

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructTimeval
import java.io.FileDescriptor
import java.lang.reflect.InvocationTargetException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowOs
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

/**
 * Each call first checks whether its descriptor is a route socket this shadow opened, and sends
 * any other descriptor straight to Robolectric through OsCalls. A write turns the question into an
 * answer held for that socket; the next read hands that answer out once and leaves the socket
 * empty again.
 */
@Implements(Os::class)
class FenceRoutes {
    /** The Os calls as Robolectric makes them. */
    @ForType(Os::class)
    interface OsCalls {
        @Static @Direct fun socket(domain: Int, type: Int, protocol: Int): FileDescriptor?
        @Static @Direct fun setsockoptTimeval(fd: FileDescriptor, level: Int, option: Int, value: StructTimeval)
        @Static @Direct fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int
        @Static @Direct fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int
        @Static @Direct fun close(fd: FileDescriptor)
    }

    companion object {
        private val TUNNEL_V4 = InetAddress.getByName("198.18.0.1")
        private val TUNNEL_V6 = InetAddress.getByName("fd75:7368:6572:6f73::1")
        private val NONE = ByteArray(0)

        /** Each open route socket, with the answer waiting on it (empty: none). */
        private val routeSockets = ConcurrentHashMap<FileDescriptor, ByteArray>()

        private fun os() = reflector(OsCalls::class.java)

        @Implementation @JvmStatic
        fun socket(domain: Int, type: Int, protocol: Int): FileDescriptor? =
            if (domain != OsConstants.AF_NETLINK || protocol != OsConstants.NETLINK_ROUTE) os().socket(domain, type, protocol)
            else FileDescriptor().also { routeSockets[it] = NONE }

        @Implementation @JvmStatic
        fun setsockoptTimeval(fd: FileDescriptor, level: Int, option: Int, value: StructTimeval) {
            if (!routeSockets.containsKey(fd)) os().setsockoptTimeval(fd, level, option, value)
        }

        @Implementation @JvmStatic
        fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int {
            if (!routeSockets.containsKey(fd)) return os().write(fd, bytes, offset, count)
            // Each write replaces the answer already waiting, so two questions before a read leave
            // only the second answer, where the kernel queues both.
            routeSockets[fd] = answer(bytes.copyOfRange(offset, offset + count))
            return count
        }

        @Implementation @JvmStatic
        fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int {
            val answer = routeSockets.replace(fd, NONE) ?: return os().read(fd, bytes, offset, count)
            // Nothing was asked: the receive timeout passes, as on the kernel's socket.
            if (answer.isEmpty()) throw ErrnoException("read", OsConstants.EAGAIN)
            val length = minOf(answer.size, count)
            answer.copyInto(bytes, offset, 0, length)
            return length
        }

        @Implementation @JvmStatic
        fun close(fd: FileDescriptor) {
            if (routeSockets.remove(fd) == null) os().close(fd)
        }

        /** Robolectric's own shadow of Os answers these two, and goes on answering them. */
        @Implementation @JvmStatic
        fun sysconf(name: Int): Long = robolectric("sysconf", name)

        @Implementation @JvmStatic
        fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long = robolectric("lseek", fd, offset, whence)

        private fun robolectric(name: String, vararg args: Any): Long = try {
            ShadowOs::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }
                .invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }

        /**
         * The kernel's answer to an RTM_GETROUTE question: an RTM_NEWROUTE with the destination and
         * the preferred source, or an NLMSG_ERROR when there is no route.
         */
        private fun answer(question: ByteArray): ByteArray {
            // Any write is taken as a route question with RTA_DST as its first attribute and read
            // at fixed offsets, where the kernel checks the message type and parses the
            // attributes.
            val asked = ByteBuffer.wrap(question).order(ByteOrder.LITTLE_ENDIAN)
            // The header (16 bytes), the rtmsg (12) and the RTA_DST attribute, whose length comes first.
            val destination = question.copyOfRange(32, 28 + asked.getShort(28))
            val source = if (FenceStandIn.installed?.state == "up") {
                if (destination.size == 4) TUNNEL_V4 else TUNNEL_V6
            } else try {
                // Connecting a datagram socket has this machine's kernel pick the route; nothing is sent.
                DatagramSocket().use { it.connect(InetSocketAddress(InetAddress.getByAddress(destination), 9)); it.localAddress }
            } catch (e: Exception) {
                null
            }
            if (source == null) {
                return ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).putInt(36).putShort(2).putShort(0)
                    .putInt(asked.getInt(8)).putInt(0).putInt(-OsConstants.ENETUNREACH).put(question, 0, 16).array()
            }
            val total = 16 + 12 + 4 + destination.size + 4 + source.address.size
            return ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(total).putShort(24).putShort(0).putInt(asked.getInt(8)).putInt(0)
                // family, dst_len, src_len, tos, table main, protocol, scope universe, type unicast, flags cloned
                .put(question[16]).put((destination.size * 8).toByte()).put(0).put(0).put(254.toByte()).put(0).put(0).put(1)
                .putInt(0x200)
                .putShort((4 + destination.size).toShort()).putShort(1).put(destination)
                .putShort((4 + source.address.size).toShort()).putShort(7).put(source.address)
                .array()
        }
    }
}
