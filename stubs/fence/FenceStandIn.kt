/*
 * Stand-in for the Fence app (dev.sytavex.player.fence), which gives the Shell its VPN tunnel.
 * Under Robolectric it is installed in the package manager, signed like the Shell or not, with a
 * launcher activity as the Fence app has, and its IFence service answers the Shell's binding with
 * the action BIND_FENCE. Its status reports the state it is set to; while that is "up",
 * FenceRoutes answers the Shell's route questions as the kernel does with the tunnel up. resolve
 * looks the name up with this JVM's resolver; open connects a TCP socket, keeps it and hands over
 * its descriptor, or says why not.
 */
package dev.sytavex.player.stubs.fence

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.ParcelFileDescriptor
import dev.sytavex.player.shared.IFence
import dev.sytavex.player.stubs.agent.AgentStandIn
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class FenceStandIn : IFence.Stub() {
    /** The state that status reports: "up", "needs-consent", "starting", … */
    @Volatile var state = "starting"

    /** How often the Shell asked for the status. */
    val asked = AtomicInteger()

    /** The connections open made, oldest first. */
    val opened = CopyOnWriteArrayList<SocketChannel>()

    override fun status(): Bundle {
        asked.incrementAndGet()
        return Bundle().apply { putString("state", state) }
    }

    override fun resolve(host: String): Bundle = Bundle().apply {
        try {
            val hex = InetAddress.getAllByName(host).map { a -> a.address.joinToString("") { "%02x".format(it) } }
            putStringArrayList("addresses", ArrayList(hex))
        } catch (e: Exception) {
            putString("error", e.message ?: e.javaClass.simpleName)
        }
    }

    override fun open(address: ByteArray, port: Int, timeoutMs: Int, why: Array<String?>): ParcelFileDescriptor? {
        val channel = SocketChannel.open()
        return try {
            channel.socket().connect(InetSocketAddress(InetAddress.getByAddress(address), port), timeoutMs)
            opened += channel
            // The connected socket's own descriptor (fromSocket gives null under Robolectric).
            val fd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(channel) as FileDescriptor
            object : ParcelFileDescriptor(fd) {
                // The channel closes first: under Robolectric the descriptor's own close lets go
                // of it without closing the socket.
                override fun close() {
                    channel.close()
                    super.close()
                }
            }
        } catch (e: Exception) {
            runCatching { channel.close() }
            why[0] = e.message ?: e.javaClass.simpleName
            null
        }
    }

    /**
     * Installs the Fence's package, signed with [signature], with a launcher activity as the Fence
     * app has, and answers the Shell's binding with this service.
     */
    fun install(signature: Signature) {
        installed = this
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            signatures = arrayOf(signature)
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        AgentStandIn.launcher(PACKAGE)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("dev.sytavex.player.action.BIND_FENCE").setPackage(PACKAGE),
            ComponentName(PACKAGE, "$PACKAGE.FenceService"), this)
    }

    companion object {
        const val PACKAGE = "dev.sytavex.player.fence"

        /** The stand-in installed last, whose state FenceRoutes follows. */
        @Volatile var installed: FenceStandIn? = null
            private set
    }
}
