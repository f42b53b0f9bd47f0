package com.fenteza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * VPN que captura el DNS de todo el dispositivo y lo entrega a AdGuard Home local.
 */
class DnsVpnService : VpnService() {

    /**
     * STARTING is set before going foreground and RUNNING once the reader exists. ERROR sticks: a
     * later shutdown without a message leaves it alone, and only a new start replaces it.
     */
    enum class State { STOPPED, STARTING, RUNNING, ERROR }

    companion object {
        const val ACTION_START = "com.fenteza.app.START"
        const val ACTION_STOP = "com.fenteza.app.STOP"

        @Volatile var state = State.STOPPED
            private set
        @Volatile var lastError: String? = null
            private set

        /**
         * Set in onCreate and cleared in onDestroy, so refreshNotification only acts while a
         * service object exists.
         */
        @Volatile private var instance: DnsVpnService? = null
        // The background stop of the last shutdown; a new start waits for it.
        @Volatile private var stopper: Thread? = null

        /**
         * Reposts under the same id, which replaces the notification so its text follows
         * RemoteAccess.isActive(). Does nothing when there is no instance or the state is STOPPED
         * or ERROR.
         */
        fun refreshNotification(ctx: Context) {
            val svc = instance ?: return
            if (state == State.RUNNING || state == State.STARTING) {
                val nm = ctx.getSystemService(NotificationManager::class.java)
                nm.notify(NOTIFICATION_ID, svc.buildNotification())
            }
        }

        private const val TAG = "DnsVpnService"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        // Direcciones sintéticas del túnel y del DNS dentro de él.
        private const val TUN_ADDRESS = "10.111.222.1"
        private const val TUN_DNS = "10.111.222.2"
        private const val MTU = 9000
        /**
         * The 20-byte IPv4 header without options plus the 8-byte UDP header; every reply is built
         * with exactly this header size.
         */
        private const val IP_UDP_HEADER = 20 + 8
        /**
         * Per-query limit on receive; when it expires the exception is caught in resolve and the
         * query is dropped.
         */
        private const val QUERY_TIMEOUT_MS = 6000
    }

    private var tun: ParcelFileDescriptor? = null
    private var reader: Thread? = null
    private var pool: ThreadPoolExecutor? = null
    /**
     * Set first thing in shutdown and cleared in start. The reader loop, the tunnel writes in
     * resolve and onAdGuardExit all check it.
     */
    @Volatile private var stopping = false

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown(null)
            stopSelf()
            return START_NOT_STICKY
        }
        start()
        return START_STICKY
    }

    override fun onRevoke() {
        shutdown(null)
        stopSelf()
    }

    override fun onDestroy() {
        instance = null
        shutdown(null)
        super.onDestroy()
    }

    @Synchronized
    private fun start() {
        // A non-null tunnel means a session is live, so repeated start intents are no-ops.
        if (tun != null) return // ya en marcha
        // A stop still running would otherwise end the AdGuard Home and remote access started here.
        stopper?.join()
        stopping = false
        lastError = null
        state = State.STARTING
        showForeground()

        try {
            // The resolver is started before the tunnel exists, so captured queries have a target.
            // Its exit callback goes to onAdGuardExit.
            AdGuardRunner.start(this) { code -> onAdGuardExit(code) }

            // The /30 address gives the interface a subnet, and the single /32 route means only
            // packets to TUN_DNS enter the tunnel. Blocking mode makes reads wait, so the reader
            // relies on poll plus the wake pipe to be interrupted.
            val builder = Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(MTU)
                .addAddress(TUN_ADDRESS, 30)
                .addDnsServer(TUN_DNS)
                .addRoute(TUN_DNS, 32) // sólo el DNS pasa por la interfaz
                // La propia app queda fuera del túnel.
                .addDisallowedApplication(packageName)
                .setBlocking(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }

            // establish returns null when VPN permission was not granted or was revoked, and the
            // catch below turns that into an ERROR state.
            val descriptor = builder.establish()
                ?: throw IllegalStateException(getString(R.string.error_no_vpn_permission))
            // pipe[0] is polled by the reader, and shutdown writes one byte to pipe[1] to end the
            // blocking poll.
            val pipe = Os.pipe()
            tun = descriptor
            wakePipe = pipe
            // Con la cola llena se descartan las consultas más viejas.
            pool = ThreadPoolExecutor(16, 16, 30, TimeUnit.SECONDS,
                ArrayBlockingQueue(256),
                ThreadPoolExecutor.DiscardOldestPolicy())
            // The reader gets the descriptor captured here rather than the field, so it keeps a
            // stable handle even after shutdown nulls tun.
            reader = thread(name = "tun-reader") { readLoop(descriptor.fileDescriptor, pipe[0]) }
            state = State.RUNNING

            // Aplica el modo remoto y comprueba los filtros en segundo plano.
            RemoteAccess.apply(this)
            // The lambda stays true only for this exact session: after a stop, or a restart with a
            // new descriptor, the identity check fails.
            thread(isDaemon = true, name = "filter-check") {
                AdGuardRunner.ensureFiltersLoaded(this) {
                    !stopping && tun === descriptor
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo iniciar", e)
            // Any failure during startup tears down whatever was built so far and records the
            // message as lastError with state ERROR.
            shutdown(e.message ?: e.toString())
            stopSelf()
        }
    }

    private fun onAdGuardExit(code: Int) {
        // Exits caused by shutdown arrive with stopping already true. Only an unexpected exit
        // becomes an ERROR that carries the exit code.
        if (stopping) return // salida solicitada por nosotros
        shutdown(getString(R.string.error_agh_exited, code))
        stopSelf()
    }

    private var wakePipe: Array<FileDescriptor>? = null

    @Synchronized
    private fun shutdown(error: String?) {
        // The second call after a full stop returns here. This happens, for example, when
        // ACTION_STOP runs shutdown and stopSelf then leads to onDestroy calling it again.
        if (stopping && tun == null) return
        stopping = true
        // Despertar al reader antes de cerrar el túnel.
        wakePipe?.let {
            try {
                Os.write(it[1], byteArrayOf(0), 0, 1)
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo despertar al lector", e)
            }
        }
        // The wait is bounded to one second; teardown continues even if the reader has not
        // finished.
        reader?.join(1000)
        reader = null
        wakePipe?.forEach {
            try {
                Os.close(it)
            } catch (e: ErrnoException) {
                // Se ignora: el descriptor ya no es utilizable.
            }
        }
        wakePipe = null
        // shutdownNow interrupts workers and discards queued queries. Their failures are caught in
        // resolve and not logged, because stopping is already true.
        pool?.shutdownNow()
        pool = null
        try {
            tun?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error cerrando el túnel", e)
        }
        tun = null
        // El acceso remoto y AdGuard Home se paran en segundo plano.
        stopper = thread(name = "agh-stop") {
            RemoteAccess.stopAll()
            AdGuardRunner.stop()
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        // A plain stop after an error keeps ERROR and the earlier lastError.
        if (error != null) {
            lastError = error
            state = State.ERROR
        } else if (state != State.ERROR) {
            state = State.STOPPED
        }
    }

    // ---------------------------------------------------------------------
    // Relevo de paquetes: túnel ⇄ AdGuard Home (UDP 127.0.0.1:15353)
    // ---------------------------------------------------------------------

    // Serializa las escrituras en el túnel desde los hilos del pool.
    private val writeLock = Any()

    /**
     * Polls the tunnel and the wake pipe with no timeout. The loop ends on a wake byte, a tunnel
     * error or hangup, the stopping flag, or any exception other than EINTR/EAGAIN.
     */
    private fun readLoop(tunFd: FileDescriptor, wakeFd: FileDescriptor) {
        val pfds = arrayOf(
            StructPollfd().apply { fd = tunFd; events = OsConstants.POLLIN.toShort() },
            StructPollfd().apply { fd = wakeFd; events = OsConstants.POLLIN.toShort() },
        )
        val buf = ByteArray(MTU)
        while (!stopping) {
            try {
                Os.poll(pfds, -1)
                // Con el pipe de despertar activo hay que salir.
                if (pfds[1].revents.toInt() != 0) break
                if (pfds[0].revents.toInt() and OsConstants.POLLIN != 0) {
                    val len = Os.read(tunFd, buf, 0, buf.size)
                    // Runs on the reader thread but only parses and queues, so slow lookups never
                    // stall reading.
                    if (len > 0) handlePacket(tunFd, buf, len)
                } else if (pfds[0].revents.toInt() != 0) {
                    // Error o cierre del túnel sin datos: salir.
                    break
                }
            } catch (e: ErrnoException) {
                if (e.errno == OsConstants.EINTR || e.errno == OsConstants.EAGAIN) continue
                if (!stopping) Log.e(TAG, "Error leyendo del túnel", e)
                break
            } catch (e: Exception) {
                if (!stopping) Log.e(TAG, "Error leyendo del túnel", e)
                break
            }
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value; for example, bytes 0x00 0x35 give 53.
     */
    private fun u16(b: ByteArray, off: Int) =
        ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

    /**
     * Writes the high byte, then the low byte; toByte keeps the low 8 bits, so 0x1234 becomes
     * 0x12, 0x34.
     */
    private fun putU16(b: ByteArray, off: Int, v: Int) {
        b[off] = (v ushr 8).toByte()
        b[off + 1] = v.toByte()
    }

    /**
     * Silently drops anything that is not an unfragmented IPv4 UDP datagram to port 53 with a
     * non-empty payload. For example, first byte 0x45 gives version 4 and a 20-byte header.
     */
    private fun handlePacket(tunFd: FileDescriptor, buf: ByteArray, len: Int) {
        // Sólo nos interesan tramas IPv4 + UDP.
        if (len < IP_UDP_HEADER) return
        val version = (buf[0].toInt() and 0xF0) shr 4
        if (version != 4) return
        val ihl = (buf[0].toInt() and 0x0F) * 4
        if (ihl < 20 || len < ihl + 8) return
        if ((buf[9].toInt() and 0xFF) != OsConstants.IPPROTO_UDP) return
        // Fragmentos no se reconstruyen: en el peor caso el cliente reintenta.
        val fragOffset = u16(buf, 6) and 0x3FFF
        if (fragOffset != 0) return

        val srcPort = u16(buf, ihl)
        val dstPort = u16(buf, ihl + 2)
        val udpLen = u16(buf, ihl + 4)
        if (dstPort != 53 || udpLen <= 8 || ihl + udpLen > len) return

        // These are copies because buf is reused by the next read while the pool works.
        val query = buf.copyOfRange(ihl + 8, ihl + udpLen)
        val clientAddr = buf.copyOfRange(12, 16) // IP origen
        val serverAddr = buf.copyOfRange(16, 20) // IP destino (TUN_DNS)

        // After shutdown the pool is null, so late packets are dropped.
        val exec = pool ?: return
        exec.execute { resolve(tunFd, query, clientAddr, srcPort, serverAddr) }
    }

    /**
     * Each query uses its own socket, so the one datagram received is the answer to the one sent.
     * The reply swaps the addresses and targets the client's source port.
     */
    private fun resolve(tunFd: FileDescriptor, query: ByteArray, clientAddr: ByteArray,
                        clientPort: Int, serverAddr: ByteArray) {
        try {
            DatagramSocket().use { sock ->
                sock.soTimeout = QUERY_TIMEOUT_MS
                sock.send(DatagramPacket(query, query.size, loopback, 15353))
                // 9000 − 28 = 8972 bytes, so a full-size reply packet never exceeds the tunnel
                // MTU.
                val resp = ByteArray(MTU - IP_UDP_HEADER)
                val p = DatagramPacket(resp, resp.size)
                sock.receive(p)
                // Construir la respuesta invirtiendo origen/destino.
                val reply = buildReply(resp, p.length, serverAddr, clientAddr, clientPort)
                // Serializes tunnel writes so replies from different workers are written one
                // complete packet at a time.
                synchronized(writeLock) {
                    // No escribir en el túnel si ya se está cerrando.
                    if (!stopping) Os.write(tunFd, reply, 0, reply.size)
                }
            }
        } catch (e: Exception) {
            if (!stopping) Log.d(TAG, "Consulta sin respuesta: ${e.message}")
        }
    }

    /**
     * Built from raw bytes, so no name lookup is involved.
     */
    private val loopback: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

    /**
     * Example: a 100-byte answer gives total 128 and UDP length 108. The checksum sums the ten
     * header words while the checksum field is still zero, folds carries (0x1A2B3 → 0xA2B4) and
     * stores the complement (0x5D4B).
     */
    private fun buildReply(payload: ByteArray, payloadLen: Int, srcAddr: ByteArray,
                           dstAddr: ByteArray, dstPort: Int): ByteArray {
        val total = IP_UDP_HEADER + payloadLen
        val out = ByteArray(total)
        // Cabecera IPv4
        out[0] = 0x45
        putU16(out, 2, total)
        // Byte 6 value 0x40 sets the DF flag bit with a zero fragment offset.
        out[6] = 0x40 // don't fragment
        out[8] = 64   // TTL
        out[9] = OsConstants.IPPROTO_UDP.toByte()
        System.arraycopy(srcAddr, 0, out, 12, 4)
        System.arraycopy(dstAddr, 0, out, 16, 4)
        // Checksum de cabecera
        var sum = 0
        for (i in 0 until 20 step 2) sum += u16(out, i)
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        putU16(out, 10, sum.inv() and 0xFFFF)
        // Cabecera UDP (checksum opcional en IPv4, se deja a 0)
        putU16(out, 20, 53)
        putU16(out, 22, dstPort)
        putU16(out, 24, 8 + payloadLen)
        System.arraycopy(payload, 0, out, IP_UDP_HEADER, payloadLen)
        return out
    }

    // ---------------------------------------------------------------------
    // Notificación en primer plano
    // ---------------------------------------------------------------------

    private fun buildNotification(): Notification {
        // Request codes 0 and 1 keep the two PendingIntents distinct. The stop action delivers
        // ACTION_STOP to onStartCommand.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(
            this, 1, Intent(this, DnsVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        // The text is chosen at build time, which is why refreshNotification rebuilds the whole
        // notification.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(
                if (RemoteAccess.isActive()) R.string.notification_text_remote
                else R.string.notification_text))
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.action_stop), stop).build())
            .build()
    }

    private fun showForeground() {
        // Runs on every start; creating a channel that already exists with the same settings
        // changes nothing.
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = buildNotification()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // A partir de Android 14 se indica el tipo de servicio en primer plano.
                startForeground(NOTIFICATION_ID, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo pasar a primer plano", e)
        }
    }
}
