// Stand-in for the phone's TUN device, which Robolectric lacks: shadows for VpnService.Builder and
// for the android.system.Os calls DnsVpnService makes, moving packets through in-memory queues. It
// plays the phone's other apps too: DNS datagrams sent to its loopback UDP port go into the tunnel
// as IPv4/UDP packets to the tunnel's DNS address, and each reply the app writes goes back to whoever
// asked, if it carries a valid IPv4 header checksum and comes from that DNS address and port 53.
package com.fenteza.app.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.File
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

object TunDevice {
    /** What the app's Builder asked for. */
    @Volatile var address: String? = null
    val dnsServers = java.util.concurrent.CopyOnWriteArrayList<String>()
    val routes = java.util.concurrent.CopyOnWriteArrayList<String>()

    @Volatile private var tunFd: FileDescriptor? = null
    private val toApp = ConcurrentLinkedQueue<ByteArray>()
    private val pipes = ConcurrentHashMap<FileDescriptor, ConcurrentLinkedQueue<Byte>>()
    private val askers = ConcurrentHashMap<Int, SocketAddress>()
    private val lock = Object()
    private var nextPort = 40000

    /** The other apps' side: DNS datagrams sent here go through the tunnel. */
    val apps: DatagramSocket by lazy {
        DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).also { sock ->
            thread(isDaemon = true, name = "tun-apps") {
                val buf = ByteArray(65535)
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    sock.receive(p)
                    val port = synchronized(this) { nextPort.also { nextPort = if (it == 60000) 40000 else it + 1 } }
                    askers[port] = p.socketAddress
                    val dns = dnsServers.lastOrNull() ?: continue
                    push(ipv4Udp(address ?: continue, port, dns, 53, buf.copyOf(p.length)))
                }
            }
        }
    }

    fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        toApp.clear()
        tunFd = pfd.fileDescriptor
        apps
        return pfd
    }

    private fun push(packet: ByteArray) = synchronized(lock) { toApp.add(packet); lock.notifyAll() }

    fun pipe(): Array<FileDescriptor> {
        val read = FileDescriptor()
        val write = FileDescriptor()
        val queue = ConcurrentLinkedQueue<Byte>()
        pipes[read] = queue
        pipes[write] = queue
        return arrayOf(read, write)
    }

    private fun readable(fd: FileDescriptor) =
        if (fd === tunFd) toApp.isNotEmpty() else pipes[fd]?.isNotEmpty() == true

    fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
        val deadline = if (timeoutMs < 0) Long.MAX_VALUE else System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                fds.forEach { it.revents = (if (readable(it.fd)) OsConstants.POLLIN else 0).toShort() }
                val ready = fds.count { it.revents.toInt() != 0 }
                val left = deadline - System.currentTimeMillis()
                if (ready > 0 || left <= 0) return ready
                lock.wait(minOf(left, 100))
            }
        }
    }

    /**
     * With nothing queued this returns 0 at once, whereas a real blocking Os.read waits for data
     * and returns 0 only at end of file.
     */
    fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int {
        if (fd === tunFd) {
            val packet = toApp.poll() ?: return 0
            packet.copyInto(bytes, offset, 0, minOf(count, packet.size))
            return minOf(count, packet.size)
        }
        val queue = pipes[fd] ?: return 0
        var n = 0
        while (n < count) {
            bytes[offset + n] = queue.poll() ?: break
            n++
        }
        return n
    }

    /**
     * A descriptor this stub does not know still reports count bytes written, whereas the real
     * Os.write throws ErrnoException with EBADF.
     */
    fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int {
        val packet = bytes.copyOfRange(offset, offset + count)
        if (fd === tunFd) deliver(packet)
        else pipes[fd]?.let { q -> synchronized(lock) { packet.forEach { q.add(it) }; lock.notifyAll() } }
        return count
    }

    /**
     * Only forgets the pipe's queue and never releases a descriptor; closing the tun descriptor
     * does nothing here, unlike Os.close.
     */
    fun close(fd: FileDescriptor) {
        pipes.remove(fd)
    }

    /** A packet the app wrote: checked as the phone's IP stack would, then handed to its asker. */
    private fun deliver(packet: ByteArray) {
        if (packet.size < 28 || packet[0].toInt() != 0x45 || checksum(packet, 20) != 0) return
        val source = InetAddress.getByAddress(packet.copyOfRange(12, 16)).hostAddress
        if (source != dnsServers.lastOrNull() || u16(packet, 20) != 53) return
        val asker = askers.remove(u16(packet, 22)) ?: return
        apps.send(DatagramPacket(packet, 28, u16(packet, 24) - 8, asker))
    }

    private fun u16(b: ByteArray, off: Int) = ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

    private fun checksum(b: ByteArray, len: Int): Int {
        var sum = 0
        for (i in 0 until len step 2) sum += u16(b, i)
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.inv() and 0xFFFF
    }

    private fun ipv4Udp(src: String, srcPort: Int, dst: String, dstPort: Int, payload: ByteArray): ByteArray {
        val out = ByteArray(28 + payload.size)
        fun put16(off: Int, v: Int) { out[off] = (v ushr 8).toByte(); out[off + 1] = v.toByte() }
        out[0] = 0x45
        put16(2, out.size)
        out[8] = 64
        out[9] = OsConstants.IPPROTO_UDP.toByte()
        InetAddress.getByName(src).address.copyInto(out, 12)
        InetAddress.getByName(dst).address.copyInto(out, 16)
        put16(10, checksum(out, 20))
        put16(20, srcPort)
        put16(22, dstPort)
        put16(24, 8 + payload.size)
        payload.copyInto(out, 28)
        return out
    }
}

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @field:RealObject private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        TunDevice.address = address
        return real
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        TunDevice.dnsServers += address
        return real
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        TunDevice.routes += "$address/$prefixLength"
        return real
    }

    /**
     * Ignores the package name and never throws, while the real Builder throws
     * PackageManager.NameNotFoundException for a package that is not installed.
     */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor = TunDevice.establish()
}

@Implements(Os::class)
class ShadowOs {
    companion object {
        @JvmStatic @Implementation
        fun pipe(): Array<FileDescriptor> = TunDevice.pipe()

        @JvmStatic @Implementation
        fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int = TunDevice.poll(fds, timeoutMs)

        @JvmStatic @Implementation
        fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int =
            TunDevice.read(fd, bytes, offset, count)

        @JvmStatic @Implementation
        fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int =
            TunDevice.write(fd, bytes, offset, count)

        @JvmStatic @Implementation
        fun close(fd: FileDescriptor) = TunDevice.close(fd)
    }
}
